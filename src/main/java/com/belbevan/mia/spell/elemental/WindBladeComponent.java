/*
 * Implements a wind spell effect that slashes a living target for damage scaled from DAMAGE. It
 * then spreads at most one reaction, chosen from the target's state, to living entities within
 * RADIUS. Each spread helper halves the target's own value, then either passes the state to each
 * neighbour or reacts against a state the neighbour already has. All three spread paths find
 * neighbours through nearbyLiving. SpawnParticles draws a small one-off impact puff.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.registry.MIADamageTypes;
import com.mna.api.affinity.Affinity;
import com.mna.api.effects.MAEffects;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WindBladeComponent extends ElementalDamageComponent {
    public WindBladeComponent(ResourceLocation icon) {
        super(
                icon,
                3,
                new AttributeValuePair(Attribute.DAMAGE, 4f, 1f, 16f, 0.4f, 3f),
                new AttributeValuePair(Attribute.RADIUS, 1f, 1f, 10f, 1f, 3f)
        );
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> attributes, SpellContext context) {
        if (!target.isLivingEntity() || context.getServerLevel() == null) return ComponentApplicationResult.FAIL;

        ServerLevel world = context.getServerLevel();
        LivingEntity targetEntity = target.getLivingEntity();
        // usesSpellGrade only picks between SPELL_SLASHING and SLASHING; DAMAGE is scaled the same
        // way for both.
        var slashing = usesSpellGrade(attributes) ? MIADamageTypes.SPELL_SLASHING : MIADamageTypes.SLASHING;
        hurt(targetEntity, source, context, slashing, scaledDamage(attributes.getValue(Attribute.DAMAGE)));
        // Clamped at zero so a negative RADIUS cannot give nearbyLiving a box whose minimum corner
        // exceeds its maximum.
        double radius = Math.max(0, attributes.getValue(Attribute.RADIUS));

        // Only one reaction spreads: fire first, then soaked, then frozen.
        if (targetEntity.m_20094_() > 0) {
            spreadFire(world, targetEntity, radius, source);
        } else {
            MobEffectInstance soaked = targetEntity.m_21124_(MAEffects.SOAKED);
            if (soaked != null) {
                spreadSoaked(world, targetEntity, soaked, radius, source);
            } else if (targetEntity.m_146888_() > 0) {
                spreadFrozen(world, targetEntity, radius);
            }
        }
        return ComponentApplicationResult.SUCCESS;
    }

    /**
     * m_20094_ is read once, before the target is halved, so neighbours are measured against the
     * full value. Example: a target at 80 keeps 40, a neighbour at 30 rises to 80, and a neighbour
     * at 100 keeps 100, because Math.max never lowers one. A target at 1 halves to 0, which
     * setFireTicks sends to m_20095_.
     */
    private static void spreadFire(ServerLevel world, LivingEntity target, double radius, SpellSource source) {
        int sourceTicks = target.m_20094_();
        setFireTicks(target, sourceTicks / 2);
        spawnShortReactionParticles(world, target, ParticleInit.FLAME.get());
        for (LivingEntity nearby : nearbyLiving(world, target, radius)) {
            // Neighbour checks run in order: a positive m_146888_ is zeroed, otherwise SOAKED is
            // halved, and only a neighbour with neither gets the fire value.
            if (nearby.m_146888_() > 0) { nearby.m_146917_(0); spawnShortReactionParticles(world, nearby, ParticleInit.MIST.get()); }
            else {
                MobEffectInstance soaked = nearby.m_21124_(MAEffects.SOAKED);
                if (soaked != null) { halveSoaked(nearby, soaked, source); spawnShortReactionParticles(world, nearby, ParticleInit.MIST.get()); }
                else setFireTicks(nearby, Math.max(sourceTicks, nearby.m_20094_()));
            }
        }
    }

    /**
     * The target keeps half of m_146888_. A neighbour with positive m_20094_ has that halved and
     * is not frozen. A SOAKED neighbour receives double and keeps its SOAKED effect. Example: a
     * source of 60 leaves the target 30, a dry neighbour 60 and a soaked neighbour 120.
     */
    private static void spreadFrozen(ServerLevel world, LivingEntity target, double radius) {
        int sourceTicks = target.m_146888_();
        target.m_146917_(sourceTicks / 2);
        spawnShortReactionParticles(world, target, ParticleInit.FROST.get());
        for (LivingEntity nearby : nearbyLiving(world, target, radius)) {
            if (nearby.m_20094_() > 0) { setFireTicks(nearby, nearby.m_20094_() / 2); spawnShortReactionParticles(world, nearby, ParticleInit.MIST.get()); }
            else {
                int transferred = sourceTicks;
                if (nearby.m_21023_(MAEffects.SOAKED)) { transferred = saturatingDouble(transferred); spawnShortReactionParticles(world, nearby, ParticleInit.FROST.get()); }
                setFrozenTicks(nearby, Math.max(transferred, nearby.m_146888_()));
            }
        }
    }

    /**
     * SOAKED is removed and re-added at half duration, credited to the caster, rather than edited;
     * a duration of 1 halves to 0, so the effect is just removed.
     */
    private static void halveSoaked(LivingEntity target, MobEffectInstance soaked, SpellSource source) {
        int half = soaked.m_19557_() / 2;
        target.m_21195_(MAEffects.SOAKED);
        if (half > 0) target.m_147207_(copySoaked(soaked, half), source.getCaster());
    }

    /**
     * originalDuration is read before removal, so the target keeps half while dry neighbours get
     * the full length. Example: 200 leaves the target 100 and gives each dry neighbour 200. A
     * neighbour with positive m_146888_ is zeroed, then given applyFrozen for 120.
     */
    private static void spreadSoaked(ServerLevel world, LivingEntity target, MobEffectInstance soaked, double radius, SpellSource source) {
        int originalDuration = soaked.m_19557_(), retained = originalDuration / 2;
        target.m_21195_(MAEffects.SOAKED);
        if (retained > 0) target.m_147207_(copySoaked(soaked, retained), source.getCaster());
        spawnShortReactionParticles(world, target, ParticleInit.WATER.get());
        for (LivingEntity nearby : nearbyLiving(world, target, radius)) {
            if (nearby.m_20094_() > 0) { nearby.m_20095_(); spawnShortReactionParticles(world, nearby, ParticleInit.MIST.get()); }
            else if (nearby.m_146888_() > 0) { nearby.m_146917_(0); FrostStatusService.applyFrozen(nearby, 120, source.getCaster()); spawnShortReactionParticles(world, nearby, ParticleInit.FROST.get()); }
            else nearby.m_147207_(copySoaked(soaked, originalDuration), source.getCaster());
        }
    }

    /**
     * Only the duration changes; m_19564_, m_19571_, m_19572_ and m_19575_ carry over from the
     * given instance.
     */
    private static MobEffectInstance copySoaked(MobEffectInstance source, int duration) { return new MobEffectInstance(MAEffects.SOAKED, duration, source.m_19564_(), source.m_19571_(), source.m_19572_(), source.m_19575_()); }
    /**
     * The area is an axis-aligned cube of side 2 × radius, centred half of m_20206_ above
     * m_20182_, so its corners lie up to radius × √3 away. The target and entities failing m_6084_
     * are excluded.
     */
    private static List<LivingEntity> nearbyLiving(ServerLevel world, LivingEntity target, double radius) { var center = target.m_20182_().m_82520_(0, target.m_20206_() * .5, 0); return world.m_6443_(LivingEntity.class, new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius), e -> e != target && e.m_6084_()); }
    /**
     * Non-positive counts go to m_20095_ instead of m_7311_.
     */
    private static void setFireTicks(LivingEntity entity, int ticks) { if (ticks <= 0) entity.m_20095_(); else entity.m_7311_(ticks); }
    private static void setFrozenTicks(LivingEntity entity, int ticks) { entity.m_146917_(Math.max(0, ticks)); }
    /**
     * Values above Integer.MAX_VALUE / 2 return Integer.MAX_VALUE instead of wrapping negative; 60
     * gives 120.
     */
    private static int saturatingDouble(int value) { return value > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : value * 2; }

    @Override
    public void SpawnParticles(Level level, Vec3 impactPosition, Vec3 normal, int age, @Nullable LivingEntity caster, @Nullable ISpellDefinition recipe) {
        if (age != 0) return;
        level.m_7106_(ParticleTypes.f_123766_, impactPosition.f_82479_, impactPosition.f_82480_, impactPosition.f_82481_, 0, 0, 0);
        // Two particles start 0.35 out at random horizontal angles and 0.25 up, moving back toward
        // the centre at 0.2 times their offset.
        for (int i = 0; i < 2; i++) {
            double angle = level.m_213780_().m_188500_() * Math.PI * 2;
            var offset = new Vec3(Math.cos(angle), 0, Math.sin(angle)).m_82490_(0.35);
            level.m_7106_(new MAParticleType(ParticleInit.AIR_VELOCITY.get()).setScale(.1f).setMaxAge(8).setColor(30, 30, 30), impactPosition.f_82479_ + offset.f_82479_, impactPosition.f_82480_ + .25, impactPosition.f_82481_ + offset.f_82481_, -offset.f_82479_ * .2, 0, -offset.f_82481_ * .2);
        }
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.WIND;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities() {
        return List.of(Affinity.WIND);
    }

    @Override
    public net.minecraft.sounds.SoundEvent SoundEffect() {
        return SFX.Spell.Impact.Single.WIND;
    }
}
