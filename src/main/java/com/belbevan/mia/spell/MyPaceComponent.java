/*
 * Blood-aligned spell effect that toggles the Steady Strides effect on a player who targets
 * themselves. If the effect is already present, applying the spell removes it. Otherwise the SPEED
 * attribute sets the strength: a value of 100 or more adds nothing, and lower values map to an
 * amplifier from 0 to 18. Any legacy modifier is migrated before the presence check so the toggle
 * sees the current state.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.util.MIAEffectUtil;
import com.mna.api.affinity.Affinity;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

/** Blood component that toggles Steady Strides on the casting player. */
public final class MyPaceComponent extends SpellEffect {
    public MyPaceComponent(ResourceLocation icon) {
        // SPEED is the one attribute the player adjusts; ApplyEffect reads it to choose the
        // amplifier.
        super(icon, new AttributeValuePair(Attribute.SPEED, 100f, 5f, 100f, 5f, 0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target,
            IModifiedSpellPart<SpellEffect> modificationData, SpellContext context) {
        // Only self-casts qualify; another player or an entity target fails.
        if (!(target.getEntity() instanceof Player player) ||
                source == null || source.getCaster() != player) {
            return ComponentApplicationResult.FAIL;
        }

        // Migration runs first so the has-effect check below decides the toggle from up-to-date
        // state.
        SteadyStridesEvents.migrateLegacyModifier(player);
        // A second cast while the effect is active turns it off instead of reapplying it.
        if (player.m_21023_(MIAEffectRegistry.STEADY_STRIDES.get())) {
            SteadyStridesEvents.removeForSpell(player);
            return ComponentApplicationResult.SUCCESS;
        }

        double retainedSpeed = modificationData.getValueWithoutMultipliers(Attribute.SPEED);
        // A retained speed of 100 or more means no slowdown, so the cast succeeds without adding
        // the effect.
        if (retainedSpeed >= 100d) {
            return ComponentApplicationResult.SUCCESS;
        }

        // Each 5 points below 100 raises the amplifier by one: 95 gives 0, 50 gives 9, and 0 gives
        // 19, which is clamped to 18.
        int amplifier = Math.min(18, Math.max(0, (int) Math.round((100d - retainedSpeed) / 5d) - 1));
        // The effect is added as permanent, so it stays until a later cast removes it through the
        // toggle.
        MIAEffectUtil.forceAddPermanentEffect(player,
                MIAEffectRegistry.STEADY_STRIDES.get(),
                amplifier,
                false,
                true,
                true,
                source.getCaster());
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public boolean targetsBlocks() {
        return false;
    }

    @Nullable
    @Override
    public SoundEvent SoundEffect() {
        return null;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.BLOOD;
    }

    @Override
    public float initialComplexity() {
        // With a zero base, componentManaCost charges this component only for SPEED adjusted away
        // from its default.
        return 0f;
    }

    @Override
    public int requiredXPForRote() {
        return 100;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.FRIENDLY;
    }
}
