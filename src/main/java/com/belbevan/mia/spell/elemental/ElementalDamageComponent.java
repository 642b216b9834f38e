/*
 * Base class for the elemental damage components. It fixes their shared spell-part settings: tier,
 * silver flag, HARMFUL tag, no block targeting, complexity 10 and rote XP 500. It also provides
 * the helpers that subclasses call from ApplyEffect and SpawnParticles. Damage passes through
 * scaledDamage, which applies the global config multiplier, then into hurt, which builds a
 * caster-sourced damage source, or into hurtBypassingIFrames, which runs hurt inside
 * SpellIFrameContext. The particle helpers wrap any particle type in an MAParticleType with a set
 * scale and lifetime.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.combat.SpellIFrameContext;
import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
import com.mna.api.particles.MAParticleType;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IDamageComponent;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.config.GeneralConfig;

import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared behavior for MIA's elemental damage spell components.
 */
abstract class ElementalDamageComponent extends SpellEffect implements IDamageComponent {
    /**
     * Lifetime passed to setMaxAge for reaction particles. Impact bursts use 10 instead.
     */
    private static final int REACTION_PARTICLE_LIFETIME = 8;

    /**
     * Set once by the constructor and returned by getTier whatever level is passed.
     */
    private final int tier;

    protected ElementalDamageComponent(ResourceLocation icon, int tier, AttributeValuePair... attributes) {
        super(icon, attributes);
        this.tier = tier;
    }

    public final int getTier(Level level) {
        return tier;
    }

    @Override
    public final boolean isSilverSpell() {
        return true;
    }

    public final SpellPartTags getUseTag() {
        return SpellPartTags.HARMFUL;
    }

    @Override
    public boolean targetsBlocks() {
        return false;
    }

    @Override
    public float initialComplexity() {
        return 10.0F;
    }

    public int requiredXPForRote() {
        return 500;
    }

    @Override
    public abstract Affinity getAffinity();

    public abstract List<Affinity> getValidTinkerAffinities();

    /**
     * Reads GeneralConfig.getDamageMultiplier() on every call, so the current config value applies
     * to each cast.
     */
    protected final float scaledDamage(float rawDamage) {
        return rawDamage * GeneralConfig.getDamageMultiplier();
    }

    protected final boolean hurt(
            LivingEntity target,
            SpellSource source,
            SpellContext context,
            ResourceKey<DamageType> damageType,
            float damage
    ) {
        // Builds the damage source from the given type key, the context level's m_9598_ and the
        // source's caster. The boolean from m_6469_ is returned unchanged.
        return target.m_6469_(
                DamageHelper.createSourcedType(damageType, context.getLevel().m_9598_(), source.getCaster()),
                damage
        );
    }

    protected final boolean hurtBypassingIFrames(
            LivingEntity target,
            SpellSource source,
            SpellContext context,
            ResourceKey<DamageType> damageType,
            float damage
    ) {
        // Delegates to hurt inside SpellIFrameContext.runWithClearedIFrames and returns whatever
        // that call yields.
        return SpellIFrameContext.runWithClearedIFrames(
                target,
                () -> hurt(target, source, context, damageType, damage)
        );
    }

    /**
     * True when the DAMAGE value is at least half its maximum. With a maximum of 20, a value of 10
     * qualifies and 9.5 does not.
     */
    protected final boolean usesSpellGrade(IModifiedSpellPart<SpellEffect> attributes) {
        return attributes.getValue(Attribute.DAMAGE) >= attributes.getMaximumValue(Attribute.DAMAGE) / 2.0F;
    }

    /**
     * Centres the particles half of m_20206_ above the entity's position. The vertical spread is
     * 0.2 times m_20206_ but never below 0.10, so an m_20206_ of 0.4 gets 0.10 rather than 0.08.
     */
    protected static void spawnShortReactionParticles(ServerLevel level, LivingEntity target, ParticleType<?> type) {
        RandomSource random = level.m_213780_();
        int count = 1 + random.m_188503_(2);
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);

        level.m_8767_(
                particle(type).setScale(0.12F).setMaxAge(REACTION_PARTICLE_LIFETIME),
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                count,
                0.20D,
                Math.max(0.10D, target.m_20206_() * 0.20D),
                0.20D,
                0.02D
        );
    }

    protected static void spawnImpactBurst(
            Level level,
            Vec3 center,
            ParticleType<?> type,
            int count,
            float scale
    ) {
        RandomSource random = level.m_213780_();

        // Each particle gets its own direction from three random values, each mapped through × 2 -
        // 1.
        for (int i = 0; i < count; i++) {
            Vec3 offset = new Vec3(
                    random.m_188500_() * 2.0D - 1.0D,
                    random.m_188500_() * 2.0D - 1.0D,
                    random.m_188500_() * 2.0D - 1.0D
            );

            // Replaces a near-zero offset with a straight-up vector, so the later m_82541_
            // rescaling always works on a nonzero vector.
            if (offset.m_82556_() < 1.0E-6D) {
                offset = new Vec3(0.0D, 1.0D, 0.0D);
            }

            // Speed is 0.04 plus a random share of 0.05. The start point is pushed out along the
            // same direction by a random share of 0.30.
            Vec3 velocity = offset.m_82541_().m_82490_(0.04D + random.m_188500_() * 0.05D);
            Vec3 position = center.m_82549_(offset.m_82541_().m_82490_(random.m_188500_() * 0.30D));

            level.m_7106_(
                    particle(type).setScale(scale).setMaxAge(10),
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    velocity.f_82479_,
                    velocity.f_82480_,
                    velocity.f_82481_
            );
        }
    }

    /**
     * Casts the wildcard type to the raw type so the MAParticleType constructor accepts it. A
     * fresh instance is built on each call, so every spawn configures its own scale and lifetime.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static MAParticleType particle(ParticleType<?> type) {
        return new MAParticleType((ParticleType) type);
    }
}
