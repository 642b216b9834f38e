// Stand-in for Minecraft's Blocks (the game can't be had here): air, and the vanilla blocks this mod's shipped data
// names by id, each a plain block.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    private Blocks() {}

    public static final Block f_50016_ = vanilla("air", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));

    static {
        Block.m_49956_(f_50016_.m_49966_());
        // The court pools' plants (no collision, as in the game).
        for (String name : new String[] {"allium", "azalea", "azure_bluet", "blue_orchid", "brain_coral", "brown_mushroom", "cactus",
                "cave_vines", "chorus_flower", "chorus_plant", "cornflower", "crimson_fungus", "crimson_roots", "dandelion", "dead_bush", "fern",
                "glow_lichen", "grass", "lily_of_the_valley", "lily_pad", "moss_carpet", "nether_sprouts", "oxeye_daisy", "pink_petals", "poppy",
                "red_mushroom", "sculk_vein", "sea_pickle", "seagrass", "spore_blossom", "sweet_berry_bush", "tube_coral", "twisting_vines", "vine",
                "warped_fungus", "warped_roots", "weeping_vines", "wither_rose"})
            vanilla(name, new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
        // The sonic boom's amethyst block tags.
        for (String name : new String[] {"amethyst_block", "budding_amethyst", "small_amethyst_bud", "medium_amethyst_bud",
                "large_amethyst_bud", "amethyst_cluster"})
            vanilla(name, new Block(BlockBehaviour.Properties.m_284310_()));
    }

    private static Block vanilla(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
