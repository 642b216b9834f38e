/*
 * Raises damage taken by entities under the NIGHTMARE effect according to how many distinct damage
 * types have hit them recently. onLivingAttack records, per entity, the world tick of the latest
 * attack of each damage type, and only while the effect is present. onLivingHurt drops entries
 * older than the window, then scales the hurt amount by the remaining type count and the effect's
 * m_19564_() value. The shared HISTORY map loses an entity's entry when the effect is gone or the
 * entity leaves a level, and is emptied when the server stops.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.registry.MIAEffectRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightmareService {
    /**
     * An entry whose age is 240 ticks or more is pruned, so an attack 239 ticks ago still counts.
     */
    private static final long HISTORY_WINDOW_TICKS = 240L;
    private static final int DAMAGE_TYPE_CALCULATION_CAP = 12;
    private static final float DAMAGE_PER_TYPE_PER_LEVEL = 0.03F;
    /**
     * Weak keys let an otherwise unreferenced entity's entry be collected. The inner map holds one
     * tick per damage type, so a repeated type overwrites its time instead of adding to the count.
     */
    private static final Map<LivingEntity, Map<ResourceKey<DamageType>, Long>> HISTORY = new WeakHashMap<>();

    private NightmareService() {
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // Attacks taken before NIGHTMARE was applied are never recorded, so they never add to the
        // bonus.
        if (target.m_9236_().m_5776_() || !target.m_21023_(MIAEffectRegistry.NIGHTMARE.get())) {
            return;
        }
        DamageSource source = event.getSource();
        // A source whose type yields an empty Optional from m_203543_() is not recorded.
        source.m_269150_().m_203543_().ifPresent(type -> HISTORY
                .computeIfAbsent(target, ignored -> new HashMap<>())
                .put(type, target.m_9236_().m_46467_()));
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        MobEffectInstance nightmare = target.m_21124_(MIAEffectRegistry.NIGHTMARE.get());
        if (nightmare == null) {
            // Discarding history once the effect is gone means a reapplied effect starts again
            // from zero types.
            HISTORY.remove(target);
            return;
        }
        Map<ResourceKey<DamageType>, Long> history = HISTORY.get(target);
        if (history == null || history.isEmpty()) {
            return;
        }
        long now = target.m_9236_().m_46467_();
        // Pruning happens only on hurt events, so stale entries stay in the map until the entity
        // is next hurt.
        history.entrySet().removeIf(entry -> now - entry.getValue() >= HISTORY_WINDOW_TICKS);
        if (history.isEmpty()) {
            HISTORY.remove(target);
            return;
        }
        int activeTypeCount = Math.min(DAMAGE_TYPE_CALCULATION_CAP, history.size());
        // Example: 5 types with m_19564_() at 1 gives 1 + 5 * 2 * 0.03 = 1.30. With m_19564_() at
        // 0, the cap of 12 types limits it to 1.36.
        float multiplier = 1.0F + activeTypeCount * (nightmare.m_19564_() + 1.0F)
                * DAMAGE_PER_TYPE_PER_LEVEL;
        event.setAmount(event.getAmount() * multiplier);
    }

    /**
     * Public entry point for dropping one entity's history. The level-leave handler also uses it.
     */
    public static void clearHistory(LivingEntity entity) {
        HISTORY.remove(entity);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only leaves where m_5776_() is false clear entries, which matches the recording side.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity living) {
            clearHistory(living);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HISTORY.clear();
    }
}
