/*
 * Tracks how far a channeled spell has run and turns that progress into a yes/no choice of the
 * azure storm variant. Progress is either stored as elapsed and total ticks in the spell context's
 * meta tag or read from the live ChanneledSpellEntity. Callers attach progress, and optionally a
 * cast id, before the spell resolves. snapshot prefers the stored meta and falls back to the
 * spawned controller entity. A shape check and an explicit force flag both take priority over the
 * progress ratio.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.mixin.accessor.ChanneledSpellEntityAccessor;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class ChannelProgressService {
    /**
     * These meta tag keys are shared by attach, forceAzure, snapshot and shouldUseAzure.
     */
    public static final String ELAPSED_TICKS = "mia_channel_elapsed_ticks";
    public static final String DURATION_TICKS = "mia_channel_duration_ticks";
    public static final String ACTIVE = "mia_channel_active";
    public static final String FORCE_AZURE = "mia_force_azure_storm";
    public static final String CAST_ID = "mia_channel_cast_id";
    private static final ResourceLocation MNA_FISSURE = new ResourceLocation("mna", "shapes/fissure");

    public record Snapshot(long elapsedTicks, long durationTicks, boolean active) {}

    private ChannelProgressService() {}

    public static void attach(SpellContext context, long elapsedTicks, long durationTicks) {
        attach(context, elapsedTicks, durationTicks, null);
    }

    /**
     * Elapsed is clamped to at least 0 and duration to at least 1, so the later ratio checks never
     * compare against a zero duration.
     */
    public static void attach(SpellContext context, long elapsedTicks, long durationTicks, @Nullable UUID castId) {
        CompoundTag meta = context.getMeta();
        meta.m_128356_(ELAPSED_TICKS, Math.max(0L, elapsedTicks));
        meta.m_128356_(DURATION_TICKS, Math.max(1L, durationTicks));
        meta.m_128379_(ACTIVE, true);
        // A null cast id leaves any CAST_ID written earlier in the tag untouched.
        if (castId != null) meta.m_128362_(CAST_ID, castId);
    }

    public static void forceAzure(SpellContext context) {
        context.getMeta().m_128379_(FORCE_AZURE, true);
    }

    @Nullable
    public static Snapshot snapshot(SpellContext context) {
        if (context == null) return null;
        CompoundTag meta = context.getMeta();
        // Stored progress counts only when the active flag is set and both tick keys exist;
        // otherwise the controller entity is consulted.
        if (meta.m_128471_(ACTIVE) && meta.m_128441_(ELAPSED_TICKS) && meta.m_128441_(DURATION_TICKS)) {
            return new Snapshot(Math.max(0L, meta.m_128454_(ELAPSED_TICKS)), Math.max(1L, meta.m_128454_(DURATION_TICKS)), true);
        }
        // The fallback reads f_19797_ as elapsed and the accessor's max age as duration, and only
        // for a controller in the context's own level; a max age of 0 or less yields no snapshot.
        if (context.getSpawnedTargetEntity() instanceof ChanneledSpellEntity controller && !controller.m_213877_() && controller.m_9236_() == context.getLevel()) {
            int duration = ((ChanneledSpellEntityAccessor) controller).mia$getMaxAge();
            if (duration > 0) return new Snapshot(Math.max(0L, controller.f_19797_), duration, true);
        }
        return null;
    }

    @Nullable
    public static Snapshot snapshot(ChanneledSpellEntity controller) {
        if (controller == null || controller.m_213877_()) return null;
        int duration = ((ChanneledSpellEntityAccessor) controller).mia$getMaxAge();
        return duration > 0 ? new Snapshot(Math.max(0L, controller.f_19797_), duration, true) : null;
    }

    /**
     * Checks run in a fixed order. Fissure and water mirror shapes are always azure. Next, an
     * explicit FORCE_AZURE value wins, whether true or false. Otherwise the spell turns azure once
     * elapsed × precision exceeds duration. For example, duration 100 with precision 2 switches at
     * elapsed 51, while precision 1 never switches before elapsed 101.
     */
    public static boolean shouldUseAzure(SpellContext context, int precision) {
        ResourceLocation shapeId = shapeId(context.getSpell());
        if (MNA_FISSURE.equals(shapeId) || SpellRegistry.WATER_MIRROR.equals(shapeId)) return true;
        CompoundTag meta = context.getMeta();
        if (meta.m_128441_(FORCE_AZURE)) return meta.m_128471_(FORCE_AZURE);
        Snapshot snapshot = snapshot(context);
        if (snapshot == null || !snapshot.active()) return false;
        // Precision below 1 is treated as 1.
        int p = Math.max(1, precision);
        return snapshot.elapsedTicks() * p > snapshot.durationTicks();
    }

    /**
     * Precision comes from the first numerology crest component's PRECISION attribute, rounded and
     * floored at 1, and stays 1 when there is none. Unlike the context overload, no shape or force
     * checks apply here.
     */
    public static boolean shouldUseAzure(@Nullable ISpellDefinition spell, long elapsedTicks, long durationTicks) {
        int precision = 1;
        if (spell != null && spell.getComponents() != null) {
            for (var component : spell.getComponents()) {
                if (component == null || component.getPart() == null) continue;
                if (SpellRegistry.NUMEROLOGY_CREST.equals(component.getPart().getRegistryName())) {
                    precision = Math.max(1, Math.round(component.getValue(Attribute.PRECISION)));
                    break;
                }
            }
        }
        // This is the same comparison as the context overload, with elapsed and duration clamped
        // the way attach clamps them.
        return Math.max(0L, elapsedTicks) * precision > Math.max(1L, durationTicks);
    }

    @Nullable
    private static ResourceLocation shapeId(ISpellDefinition spell) {
        return spell == null || spell.getShape() == null || spell.getShape().getPart() == null
                ? null : spell.getShape().getPart().getRegistryName();
    }
}
