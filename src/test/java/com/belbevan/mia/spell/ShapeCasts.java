package com.belbevan.mia.spell;

import com.belbevan.mia.TestWorld;
import com.mna.Registries;
import com.mna.api.spells.SpellCastingResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;
import java.util.List;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.ServerAdvancementManager;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Builds spells from the registered parts and casts them from a player's hand as the game does. */
public final class ShapeCasts {
    private static final AtomicInteger SPOTS = new AtomicInteger();
    private static final EntityType<Dummy> DUMMY = new EntityType<>(null, MobCategory.MISC,
            EntityDimensions.m_20395_(0.6F, 1.8F), 8, 3, "mia_test:dummy");

    private ShapeCasts() {
    }

    /** A recipe of the registered shape and components. */
    public static SpellRecipe recipe(ResourceLocation shape, ResourceLocation... components) {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(shape));
        for (ResourceLocation id : components) recipe.addComponent(Registries.SpellEffect.get().getValue(id));
        return recipe;
    }

    static SpellRecipe with(SpellRecipe recipe, Attribute attribute, float value) {
        recipe.getShape().setValue(attribute, value);
        return recipe;
    }

    /** A fresh player standing on the ground, facing +z, far from every other test's player. */
    public static ServerPlayer caster(String name) {
        ServerPlayer player = TestWorld.newPlayer(name);
        player.m_6034_(20000 + SPOTS.incrementAndGet() * 500, 64, 0);
        player.m_6853_(true);
        return player;
    }

    /** Puts the spell item in the hand and casts it through the magic mod's player cast. */
    static SpellCastingResult cast(ServerPlayer player, InteractionHand hand, SpellRecipe recipe) {
        ItemStack stack = recipe.createAsSpell();
        // Each cast starts from a full mana pool.
        var mana = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null).getCastingResource();
        mana.setAmount(mana.getMaxAmount());
        player.m_21008_(hand, stack);
        return SpellCaster.PlayerCast(stack, player, hand, player.m_146892_(), player.m_20154_(), player.m_9236_(), true, false);
    }

    public static SpellCastingResult cast(ServerPlayer player, SpellRecipe recipe) {
        return cast(player, InteractionHand.MAIN_HAND, recipe);
    }

    /** A hostile, pickable mob placed ahead of the player. */
    public static Dummy mobAhead(ServerPlayer player, double distance) {
        Dummy mob = new Dummy(player.m_9236_());
        // Sturdy enough that no test kills it.
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
        mob.m_21153_(1000.0F);
        mob.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + distance);
        player.m_9236_().m_7967_(mob);
        return mob;
    }

    static <T extends Entity> List<T> near(ServerPlayer player, Class<T> type, double radius) {
        return player.m_9236_().m_6443_(type, player.m_20191_().m_82400_(radius), e -> true);
    }

    private static final Block STONE = new Block(BlockBehaviour.Properties.m_284310_());

    /** Lays (or, with false, lifts) a solid floor under the player and 12 blocks ahead. */
    static void floor(ServerPlayer player, boolean lay) {
        BlockPos feet = player.m_20183_();
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -2; dz <= 12; dz++)
                player.m_9236_().m_7731_(feet.m_7918_(dx, -1, dz), (lay ? STONE : Blocks.f_50016_).m_49966_(), 3);
    }

    /** Completes MagiChem's wisdom advancements up to the level, which sets the crimson blood capacity. */
    public static void wisdom(ServerPlayer player, int level) {
        ServerAdvancementManager advancements = player.f_8924_.m_129889_();
        for (int i = 1; i <= level; i++) {
            ResourceLocation id = new ResourceLocation("magichem", "__wisdom_" + i);
            if (advancements.m_136041_(id) == null) advancements.add(new Advancement(id, Set.of("wisdom")));
            player.m_8960_().m_135988_(advancements.m_136041_(id), "wisdom");
        }
    }

    static void clearMessages(ServerPlayer player) {
        player.sentMessages.clear();
    }

    static List<String> messages(ServerPlayer player) {
        return player.sentMessages.stream().map(c -> c.getString()).toList();
    }

    /** A hostile mob that can be picked by rays, as living mobs are in the game. */
    public static final class Dummy extends Mob implements Enemy {
        Dummy(Level level) {
            super(DUMMY, level);
        }

        @Override
        public boolean m_6087_() {
            return !m_213877_();
        }
    }
}
