// Stand-in for Minecraft's BuiltInRegistries (the game can't be had here): only what this mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Blocks by id; unknown ids give air, as in the game. */
    public static final MappedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, new ResourceLocation("minecraft", "air"));

    static {
        f_256975_.register(new ResourceLocation("minecraft", "air"), Blocks.f_50016_);
    }
}
