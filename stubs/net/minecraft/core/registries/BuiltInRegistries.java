// Stand-in for Minecraft's BuiltInRegistries (the game can't be had here): only what this mod uses.
package net.minecraft.core.registries;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Blocks by id: in the game one registry with Forge's, so the same entries; unknown ids give air. */
    public static final Registry<Block> f_256975_ = new Registry<>() {
        @Override public Block m_7745_(ResourceLocation id) { return ForgeRegistries.BLOCKS.getValue(id); }

        @Override
        public Optional<Holder.Reference<Block>> m_203636_(ResourceKey<Block> key) {
            return ForgeRegistries.BLOCKS.containsKey(key.m_135782_()) ? Optional.of(m_246971_(key)) : Optional.empty();
        }

        @Override public Holder.Reference<Block> m_246971_(ResourceKey<Block> key) {
            return new Holder.Reference<>(key, ForgeRegistries.BLOCKS.containsKey(key.m_135782_()) ? m_7745_(key.m_135782_()) : null);
        }
    };
}
