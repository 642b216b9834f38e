// Stand-in for the magic mod's SpellSource (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.targeting;

import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SpellSource {
    private final LivingEntity caster;
    private final InteractionHand hand;
    private final Vec3 origin;
    private final Vec3 forward;

    public SpellSource(@Nullable LivingEntity caster, @Nullable InteractionHand hand) {
        this(caster, hand, null, null);
    }

    public SpellSource(@Nullable LivingEntity caster, @Nullable InteractionHand hand, @Nullable Vec3 origin, @Nullable Vec3 forward) {
        this.caster = caster;
        this.hand = hand;
        this.origin = origin;
        this.forward = forward;
    }

    @Nullable public LivingEntity getCaster() { return caster; }
    @Nullable public Player getPlayer() { return caster instanceof Player player ? player : null; }
    public boolean isPlayerCaster() { return caster instanceof Player; }
    public boolean hasCasterReference() { return caster != null; }
    @Nullable public InteractionHand getHand() { return hand; }

    public Vec3 getOrigin() {
        if (origin != null) return origin;
        return caster != null ? caster.m_146892_() : Vec3.f_82478_;
    }

    public Vec3 getForward() {
        if (forward != null) return forward;
        return caster != null ? caster.m_20154_() : new Vec3(0, 0, 1);
    }

    public AABB getBoundingBox() {
        if (caster != null && origin == null) return caster.m_20191_();
        Vec3 o = getOrigin();
        return new AABB(o.f_82479_, o.f_82480_, o.f_82481_, o.f_82479_, o.f_82480_, o.f_82481_);
    }
}
