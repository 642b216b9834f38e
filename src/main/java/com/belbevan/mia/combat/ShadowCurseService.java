/*
 * Raises damage taken by entities under SHADOW_CURSE according to how long they have been
 * unprotected by light while cursed. onLivingTick adds one exposure tick whenever
 * isProtectedByLight is false, up to a cap. onLivingHurt turns that count into a per-level bonus
 * that doubles at fixed steps. Exposure never decays while the curse lasts; it is discarded when
 * the curse is gone, the entity leaves a level or the server stops.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.registry.MIAEffectRegistry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShadowCurseService {
    private static final int LIGHT_LEVEL_THRESHOLD = 7;
    private static final int DOUBLING_INTERVAL_TICKS = 120;
    private static final int MAX_DOUBLINGS = 2;
    /**
     * 240 ticks is exactly two doubling intervals, so counting further could not raise the bonus
     * past MAX_DOUBLINGS.
     */
    private static final int MAX_EXPOSURE_TICKS = 240;
    private static final float DAMAGE_BONUS_PER_LEVEL = 0.10F;

    /**
     * Weak keys allow collection of unreferenced entities. Entries are also removed explicitly by
     * the handlers.
     */
    private static final Map<LivingEntity, Integer> EXPOSURE_TICKS = new WeakHashMap<>();

    private ShadowCurseService() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        MobEffectInstance shadowCurse = target.m_21124_(MIAEffectRegistry.SHADOW_CURSE.get());
        if (shadowCurse == null) {
            EXPOSURE_TICKS.remove(target);
            return;
        }
        int exposure = EXPOSURE_TICKS.getOrDefault(target, 0);
        // Time spent lit pauses the count instead of resetting it.
        if (exposure < MAX_EXPOSURE_TICKS && !isProtectedByLight(target)) {
            EXPOSURE_TICKS.put(target, exposure + 1);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }
        MobEffectInstance shadowCurse = target.m_21124_(MIAEffectRegistry.SHADOW_CURSE.get());
        if (shadowCurse == null) {
            EXPOSURE_TICKS.remove(target);
            return;
        }
        int exposure = EXPOSURE_TICKS.getOrDefault(target, 0);
        // The count is 0 doublings for 0-119 ticks, 1 for 120-239 and 2 at 240.
        int doublings = Math.min(exposure / DOUBLING_INTERVAL_TICKS, MAX_DOUBLINGS);
        float level = shadowCurse.m_19564_() + 1.0F;
        // Example: m_19564_() at 1 (level 2) after 130 ticks gives 1 + 0.10 * 2 * 2 = 1.4. A fresh
        // curse still adds 10% per level.
        float multiplier = 1.0F + DAMAGE_BONUS_PER_LEVEL * level * (1 << doublings);
        event.setAmount(event.getAmount() * multiplier);
    }

    private static boolean isProtectedByLight(LivingEntity target) {
        BlockPos bodyCenter = BlockPos.m_274446_(target.m_20191_().m_82399_());
        // A light value of 7 or more from m_46803_ at that block counts as protection; the
        // comparison is inclusive.
        return target.m_9236_().m_46803_(bodyCenter) >= LIGHT_LEVEL_THRESHOLD;
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity living) {
            EXPOSURE_TICKS.remove(living);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        EXPOSURE_TICKS.clear();
    }
}
