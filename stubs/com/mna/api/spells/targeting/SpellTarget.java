// Stand-in for the magic mod's SpellTarget (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.targeting;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SpellTarget {
    public static final SpellTarget NONE = new SpellTarget((Entity) null);

    private final Entity entity;
    private final BlockPos block;
    private final Direction face;
    private boolean offsetFace = true;

    public SpellTarget(@Nullable Entity entity) {
        this.entity = entity;
        this.block = null;
        this.face = null;
    }

    public SpellTarget(BlockPos block, @Nullable Direction face) {
        this.entity = null;
        this.block = block;
        this.face = face;
    }

    public SpellTarget doNotOffsetFace() {
        this.offsetFace = false;
        return this;
    }

    @Nullable public Entity getEntity() { return entity; }
    @Nullable public LivingEntity getLivingEntity() { return entity instanceof LivingEntity living ? living : null; }
    public boolean isLivingEntity() { return entity instanceof LivingEntity; }
    public boolean isBlock() { return block != null; }
    @Nullable public BlockPos getBlock() { return block; }
    @Nullable public Direction getBlockFace() { return face; }

    @Nullable
    public Vec3 getPosition() {
        if (entity != null) return entity.m_20182_();
        if (block != null) return Vec3.m_82512_(block);
        return null;
    }
}
