/*
 * Defines a spell shape that runs only on the server. It first checks that the caster is eligible:
 * a player must hold an eligible sword, and a construct must have a blade arm. It then schedules a
 * delayed buff on the caster through DelayedEventQueue. Delay, duration and magnitude are read
 * from the shape's attributes at cast time, converted to whole ticks and stored in an
 * EtchingPayload. Once the delay elapses, applyBuff hands the payload to EtchingBuffs, provided
 * the caster still passes its checks. The cast itself only returns the caster as its target.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.construct.ConstructArmQuality;
import com.belbevan.mia.spell.spellblade.etching.EtchingBuffs;
import com.mna.api.affinity.Affinity;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.timing.DelayedEventQueue;
import com.mna.api.timing.TimedDelayedEvent;
import com.mna.entities.constructs.animated.Construct;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SpellbladeEtchingShape extends Shape {
    public SpellbladeEtchingShape() {
        // DELAY and DURATION are in seconds here, since Target multiplies both by 20 to get ticks.
        super(MnAIntegratedAdventures.id("textures/spell/shape/spellblade_etching.png"),
                new AttributeValuePair(Attribute.DELAY, 1.5f, 0.5f, 3.0f, 0.25f, 5.0f),
                new AttributeValuePair(Attribute.DURATION, 30.0f, 5.0f, 60.0f, 1.0f, 3.0f),
                new AttributeValuePair(Attribute.LESSER_MAGNITUDE, 1.0f, 1.0f, 5.0f, 1.0f, 15.0f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
            IModifiedSpellPart<Shape> modifiedShape, ISpellDefinition recipe) {
        // On the client, in a non-server level or with no caster, nothing is scheduled and
        // SpellTarget.NONE is returned.
        if (level.m_5776_() || !(level instanceof ServerLevel) || source.getCaster() == null) {
            return List.of(SpellTarget.NONE);
        }

        LivingEntity player = source.getCaster();
        // Casters that are neither players nor constructs fail eligibility. Only players receive
        // the requires_sword message.
        boolean eligible = player instanceof Player human
                ? SpellbladeSwordEligibility.isEligibleSword(human.m_21205_())
                : player instanceof Construct construct && ConstructArmQuality.hasBladeArm(construct.getConstructData());
        if (!eligible) {
            if (player instanceof Player human) {
                human.m_5661_(Component.m_237115_("message.mia.spellblade.requires_sword"), true);
            }
            return List.of(SpellTarget.NONE);
        }

        // The base affinity comes from the recipe's highest affinity, so the buff follows the
        // spell's dominant element rather than any single component.
        Affinity base = SpellbladeEtchingShape.normalizeBaseAffinity(recipe.getHighestAffinity());
        // Each value is rounded and floored at 1. The default delay of 1.5 becomes 30 ticks, a
        // duration of 30 becomes 600 ticks, and a magnitude of 1.4 becomes 1.
        int magnitude = Math.max(1, Math.round(modifiedShape.getValue(Attribute.LESSER_MAGNITUDE)));
        int durationTicks = Math.max(1, Math.round(modifiedShape.getValue(Attribute.DURATION) * 20.0f));
        int delayTicks = Math.max(1, Math.round(modifiedShape.getValue(Attribute.DELAY) * 20.0f));

        EtchingPayload payload = new EtchingPayload(player, base, magnitude, durationTicks);
        // The id joins the caster's UUID with level.m_46467_(), so it differs per caster and per
        // value of that call.
        String id = "mia_etching_" + player.m_20148_() + "_" + level.m_46467_();
        DelayedEventQueue.pushEvent(level, new TimedDelayedEvent(id, delayTicks, payload,
                SpellbladeEtchingShape::applyBuff));
        return List.of(new SpellTarget(player));
    }

    private static void applyBuff(String id, EtchingPayload payload) {
        LivingEntity player = payload.player();
        // The caster is checked again when the event fires, because it may have died, been removed
        // or changed level during the delay.
        if (!player.m_6084_() || player.m_213877_() || !(player.m_9236_() instanceof ServerLevel)) {
            return;
        }
        EtchingBuffs.applyBuff(player, payload.base(), payload.magnitude(), payload.durationTicks());
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 15.0f;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
    }

    /**
     * Shift affinities are mapped to their base and base affinities are kept. Null or UNKNOWN fall
     * back to ARCANE.
     */
    private static Affinity normalizeBaseAffinity(@Nullable Affinity affinity) {
        if (affinity == null || affinity == Affinity.UNKNOWN) {
            return Affinity.ARCANE;
        }
        if (affinity == Affinity.ICE || affinity == Affinity.LIGHTNING || affinity == Affinity.HELLFIRE) {
            return affinity.getShiftAffinity();
        }
        return affinity;
    }

    /**
     * Captures the caster reference and the already converted values at cast time, so later
     * attribute changes do not alter a pending buff.
     */
    private record EtchingPayload(LivingEntity player, Affinity base, int magnitude, int durationTicks) {
    }
}
