// Stand-in for Minecraft's BlockState (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties; equal when block and values are equal. */
public class BlockState {
    private static final VoxelShape FULL = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape(null);

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** Plumbing for Block: the state with each property at its first value. */
    public static BlockState defaultOf(Block block, Property<?>... properties) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.m_6908_().iterator().next());
        return new BlockState(block, values);
    }

    public Block m_60734_() { return block; }
    public boolean m_60795_() { return block == Blocks.f_50016_; }

    /** In the tag when the block registry's tag (bound by the host's tag load) lists the block. */
    public boolean m_204336_(TagKey<Block> tag) {
        return net.minecraftforge.registries.ForgeRegistries.BLOCKS.tags().getTag(tag).contains(block);
    }

    /** A fixed per-position seed (for random model variants). */
    public long m_60726_(BlockPos pos) { return pos.m_121878_() * 0x9E3779B97F4A7C15L; }

    /**
     * Ignores level, position and face, using only collision, unlike Minecraft, which tests the
     * block's shape on that face.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.isSolid(); }
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.isSolid(); }
    /**
     * A full cube or nothing, unlike Minecraft's per-block shapes.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.isSolid() ? FULL : EMPTY; }
    /**
     * Never an offset, unlike Minecraft, which shifts some plants per position.
     */
    public Vec3 m_60824_(BlockGetter level, BlockPos pos) { return Vec3.f_82478_; }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        // A fresh object per call, unlike Minecraft's shared instance per value set; equals
        // compares values instead.
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }
    @Override public int hashCode() { return Objects.hash(System.identityHashCode(block), values); }
    @Override public String toString() { return "BlockState{" + block + values + "}"; }
}
