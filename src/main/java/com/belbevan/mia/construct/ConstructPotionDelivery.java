/*
 * Delivers one potion item from a construct to a target, choosing the method from how
 * CastPotionReagentTracker classifies the stack. A drinkable potion affects only the target, a
 * splash hits living entities near the target with less effect farther away, a lingering potion
 * leaves a cloud, and Goety brews go to their compat class. Every vanilla effect goes through
 * scaled, which uses CastPotionComponent.scaleVanilla and then the configured duration multiplier.
 * Result reports whether anything took effect and whether a persistent cloud was created.
 */
package com.belbevan.mia.construct;

import com.belbevan.mia.compat.goety.GoetyCastPotionCompat;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.spell.CastPotionComponent;
import com.belbevan.mia.spell.CastPotionReagentTracker;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ConstructPotionDelivery {

    /**
     * persistent is true only when a lingering cloud was placed; the Goety branch sets both flags
     * itself.
     */
    public record Result(boolean applied, boolean persistent) {
        static final Result FAIL = new Result(false, false);
    }

    private ConstructPotionDelivery() {}

    public static Result apply(ServerLevel level, LivingEntity caster, LivingEntity target,
                               ItemStack one, boolean allowPersistent) {
        CastPotionReagentTracker.ReagentMode mode = CastPotionReagentTracker.classify(one);
        if (mode == null) return Result.FAIL;
        return switch (mode) {
            case VANILLA_POTION -> new Result(applyDrink(caster, target, one), false);
            case VANILLA_SPLASH -> new Result(applySplash(level, caster, target.m_20182_(), one), false);
            // Lingering potions fail outright when persistence is not allowed, and they don't fall
            // back to a splash.
            case VANILLA_LINGERING -> allowPersistent && spawnCloud(level, caster, target.m_20182_(), one)
                ? new Result(true, true)
                : Result.FAIL;
            case GOETY_BREW -> GoetyCastPotionCompat.applyConstructBrew(
                level, caster, target, one, allowPersistent,
                MIACommonConfig.POTION_SPRAYING_DURATION_MULTIPLIER.get(),
                MIACommonConfig.POTION_SPRAYING_PERSISTENT_AREA_LIFETIME_MULTIPLIER.get());
        };
    }

    private static boolean applyDrink(LivingEntity caster, LivingEntity target, ItemStack one) {
        boolean applied = false;
        for (MobEffectInstance source : PotionUtils.m_43547_(one)) {
            MobEffectInstance effect = scaled(source);
            // Instant effects fire once at full potency (1.0); timed effects are added with the
            // caster as the source.
            if (effect.m_19544_().m_8093_()) effect.m_19544_().m_19461_(caster, caster, target, effect.m_19564_(), 1.0);
            else target.m_147207_(effect, caster);
            applied = true;
        }
        return applied;
    }

    private static boolean applySplash(ServerLevel level, LivingEntity caster, Vec3 hit, ItemStack one) {
        List<MobEffectInstance> effects = PotionUtils.m_43547_(one);
        if (effects.isEmpty()) return false;
        boolean applied = false;
        // Candidates come from a box extending 4 blocks horizontally and 2 vertically, which the
        // distance check then narrows to a sphere.
        AABB box = new AABB(hit.f_82479_ - 4.0, hit.f_82480_ - 2.0, hit.f_82481_ - 4.0,
            hit.f_82479_ + 4.0, hit.f_82480_ + 2.0, hit.f_82481_ + 4.0);
        for (LivingEntity entity : level.m_45976_(LivingEntity.class, box)) {
            if (!entity.m_5801_()) continue;
            double distance = hit.m_82557_(entity.m_20182_());
            // This is a squared distance, so 16 is a radius of 4 blocks.
            if (distance >= 16.0) continue;
            // Exposure falls linearly with distance: at 2 blocks (squared 4) it is 1 - 2/4 = 0.5,
            // so a 3600-tick effect lasts 1800 ticks.
            double exposure = 1.0 - Math.sqrt(distance) / 4.0;
            for (MobEffectInstance source : effects) {
                MobEffectInstance effect = scaled(source);
                MobEffect type = effect.m_19544_();
                if (type.m_8093_()) {
                    type.m_19461_(caster, caster, entity, effect.m_19564_(), exposure);
                    applied = true;
                    continue;
                }
                int duration = (int) (exposure * effect.m_19557_() + 0.5);
                // Timed effects whose scaled duration is 20 ticks or less are dropped for that
                // entity.
                if (duration > 20) {
                    entity.m_147207_(new MobEffectInstance(type, duration, effect.m_19564_(),
                        effect.m_19571_(), effect.m_19572_(), effect.m_19575_()), caster);
                    applied = true;
                }
            }
        }
        return applied;
    }

    private static boolean spawnCloud(ServerLevel level, LivingEntity caster, Vec3 hit, ItemStack one) {
        List<MobEffectInstance> effects = PotionUtils.m_43547_(one);
        if (effects.isEmpty()) return false;
        AreaEffectCloud cloud = new AreaEffectCloud(level, hit.f_82479_, hit.f_82480_, hit.f_82481_);
        cloud.m_19718_(caster);
        cloud.m_19712_(3.0F);
        cloud.m_19732_(-0.5F);
        cloud.m_19740_(10);
        // The cloud's default lifetime is scaled by the config multiplier, with a minimum of 1
        // tick, so the division below is never by zero.
        int lifetime = scaledTicks(cloud.m_19748_(), MIACommonConfig.POTION_SPRAYING_PERSISTENT_AREA_LIFETIME_MULTIPLIER.get());
        cloud.m_19734_(lifetime);
        // The radius shrinks by radius / lifetime each tick and reaches zero as the cloud expires;
        // a 3.0 radius over 300 ticks loses 0.01 per tick.
        cloud.m_19738_(-cloud.m_19743_() / lifetime);
        for (MobEffectInstance effect : effects) cloud.m_19716_(scaled(effect));
        CompoundTag tag = one.m_41783_();
        // Tag type 99 matches any numeric tag, so a custom colour stored as any number overrides
        // the colour taken from the potion's effects.
        cloud.m_19714_(tag != null && tag.m_128425_("CustomPotionColor", 99)
            ? tag.m_128451_("CustomPotionColor")
            : PotionUtils.m_43575_(one));
        // Returns whether the level accepted the new entity.
        return level.m_7967_(cloud);
    }

    public static MobEffectInstance scaled(MobEffectInstance source) {
        MobEffectInstance capped = CastPotionComponent.scaleVanilla(source, 0, 0);
        // Instant effects have no duration to stretch and are returned after capping only.
        if (capped.m_19544_().m_8093_()) return capped;
        return new MobEffectInstance(capped.m_19544_(),
            scaledTicks(capped.m_19557_(), MIACommonConfig.POTION_SPRAYING_DURATION_MULTIPLIER.get()),
            capped.m_19564_(), capped.m_19571_(), capped.m_19572_(), capped.m_19575_());
    }

    public static int scaledTicks(int ticks, double multiplier) {
        // Floors the product and never returns less than 1: 200 ticks × 1.5 gives 300, and 1 tick
        // × 0.1 gives 1, not 0.
        return Math.max(1, (int) Math.floor(ticks * multiplier));
    }
}
