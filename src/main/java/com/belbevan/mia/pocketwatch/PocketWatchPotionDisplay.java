/*
 * Builds a "potion" sub-tag describing a spell's cast-potion part and its reagent stack. write
 * reads the first CAST_POTION component's magnitude, lesser magnitude and delay, then classifies
 * the brew with CastPotionReagentTracker. Depending on that mode, it hands off to the Goety compat
 * writer or to writeVanilla, or it marks the entry unknown.
 */
package com.belbevan.mia.pocketwatch;

import com.belbevan.mia.compat.goety.GoetyCastPotionCompat;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CastPotionComponent;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;

final class PocketWatchPotionDisplay {
    private PocketWatchPotionDisplay() {
    }

    /**
     * Parent is left untouched when spell or brew is null, when brew.m_41619_() is true, or when
     * the spell has no CAST_POTION part. Only the first matching component is read; if none
     * matches, magnitude, lesser and delay stay 0.
     */
    static void write(@Nullable ISpellDefinition spell, ItemStack brew, ServerLevel level, CompoundTag parent) {
        if (spell == null || brew == null || brew.m_41619_() || !spell.containsPart(SpellRegistry.CAST_POTION))
            return;
        int magnitude = 0;
        int lesser = 0;
        int delay = 0;
        for (IModifiedSpellPart<SpellEffect> component : spell.getComponents()) {
            if (SpellRegistry.CAST_POTION.equals(component.getPart().getRegistryName())) {
                // Each value is rounded and then floored at 0: 2.6 gives 3, 2.4 gives 2, and -1.2
                // gives 0.
                magnitude = Math.max(0, Math.round(component.getValue(Attribute.MAGNITUDE)));
                lesser = Math.max(0, Math.round(component.getValue(Attribute.LESSER_MAGNITUDE)));
                delay = Math.max(0, Math.round(component.getValue(Attribute.DELAY)));
                break;
            }
        }
        CompoundTag data = new CompoundTag();
        data.m_128405_("delay", delay);
        // A null mode means the brew matched no reagent kind, so the sub-tag then carries only
        // delay and the unknown flag.
        CastPotionReagentTracker.ReagentMode mode = CastPotionReagentTracker.classify(brew);
        if (mode == CastPotionReagentTracker.ReagentMode.GOETY_BREW) {
            GoetyCastPotionCompat.writePocketWatchDisplay(level, brew, magnitude, lesser, data);
        } else if (mode != null) {
            writeVanilla(brew, magnitude, lesser, mode, data);
        } else {
            data.m_128379_("unknown", true);
        }
        parent.m_128365_("potion", data);
    }

    /**
     * Delivery falls back to "potion" for any non-null mode other than splash and lingering. Only
     * lingering adds the fixed area_lifetime of 600.
     */
    private static void writeVanilla(ItemStack brew, int magnitude, int lesser, CastPotionReagentTracker.ReagentMode mode, CompoundTag data) {
        data.m_128359_("delivery", mode == CastPotionReagentTracker.ReagentMode.VANILLA_SPLASH ? "splash" : mode == CastPotionReagentTracker.ReagentMode.VANILLA_LINGERING ? "lingering" : "potion");
        if (mode == CastPotionReagentTracker.ReagentMode.VANILLA_LINGERING) data.m_128405_("area_lifetime", 600);
        ListTag effects = new ListTag();
        for (MobEffectInstance instance : PotionUtils.m_43547_(brew)) {
            MobEffectInstance scaled = CastPotionComponent.scaleVanilla(instance, magnitude, lesser);
            // Duration is taken after scaling, so the lingering quarter applies to the scaled
            // value: 900 becomes 225, and 3 becomes max(1, 0) = 1.
            int duration = scaled.m_19557_();
            // Lingering clouds apply a quarter of the duration for non-instant effects
            if (mode == CastPotionReagentTracker.ReagentMode.VANILLA_LINGERING && !scaled.m_19544_().m_8093_()) duration = Math.max(1, duration / 4);
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("name", scaled.m_19544_().m_19481_());
            // Amplifier and duration are clamped at 0, so a negative scaled value never reaches
            // the display.
            tag.m_128405_("amplifier", Math.max(0, scaled.m_19564_()));
            tag.m_128405_("duration", Math.max(0, duration));
            tag.m_128359_("format", scaled.m_19544_().m_19483_().m_19497_().m_126666_());
            effects.add(tag);
        }
        // effect_count always equals the size of effects, and is 0 for a brew with no effects.
        data.m_128405_("effect_count", effects.size());
        data.m_128365_("effects", effects);
    }
}
