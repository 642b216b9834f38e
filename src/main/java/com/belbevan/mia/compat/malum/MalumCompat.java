/*
 * Hooks Malum's Gluttony and Echoing Arcana effects up to MIA's spell damage multiplier and cast
 * speed attributes, and installs the Hidden Blade counter handler. register is the single entry
 * point: it runs each effect hookup once and then adds MalumHiddenBladeCompat.onLivingHurt to the
 * Forge event bus at LOWEST priority. Each hookup looks up the Malum effect by its registry name
 * and the MIA attribute, and logs a warning and skips the hookup when either is missing.
 */
package com.belbevan.mia.compat.malum;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.MIAAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

public final class MalumCompat {
    private static final ResourceLocation GLUTTONY = new ResourceLocation("malum", "gluttony");
    private static final ResourceLocation ECHOING_ARCANA = new ResourceLocation("malum", "echoing_arcana");
    private static final String GLUTTONY_SPELL_DAMAGE_UUID = "f43c894d-1a59-4c35-aad5-85324c742563";
    private static final String ECHOING_ARCANA_CAST_SPEED_UUID = "3f837f53-93d5-4733-8746-b7434879cf12";

    /**
     * Guards register against running twice in the same process; it is never reset.
     */
    private static boolean registered;

    private MalumCompat() {
    }

    public static void register() {
        // The flag is set before either hookup runs, so a hookup that failed because an effect or
        // attribute was missing is not retried on a later call.
        if (registered) {
            return;
        }

        registered = true;
        addGluttonySpellDamageMultiplier();
        addEchoingArcanaCastSpeed();
        // The handler is added with receiveCanceled false, so it only sees hurt events that no
        // earlier listener has cancelled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, MalumHiddenBladeCompat::onLivingHurt);
    }

    private static void addGluttonySpellDamageMultiplier() {
        MobEffect gluttony = ForgeRegistries.MOB_EFFECTS.getValue(GLUTTONY);
        Attribute spellDamageMultiplier = MIAAttributes.spellDamageMultiplier();

        // A null effect means Malum has no effect registered under that name; a null attribute
        // comes from MIAAttributes; either one makes the hookup a no-op apart from the warning.
        if (gluttony == null || spellDamageMultiplier == null) {
            MnAIntegratedAdventures.LOGGER.warn("MIA could not add MnA spell damage to Malum Gluttony: effect={}, attribute={}", gluttony, spellDamageMultiplier);
            return;
        }

        // Passes the attribute, a fixed UUID string, the per-level config amount and
        // MULTIPLY_TOTAL to m_19472_, using the config value as it stands when register runs.
        gluttony.m_19472_(spellDamageMultiplier, GLUTTONY_SPELL_DAMAGE_UUID,
                MIACommonConfig.MALUM_GLUTTONY_SPELL_DAMAGE_MULTIPLIER_PER_LEVEL.get(), AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private static void addEchoingArcanaCastSpeed() {
        MobEffect echoingArcana = ForgeRegistries.MOB_EFFECTS.getValue(ECHOING_ARCANA);
        Attribute castSpeed = MIAAttributes.castSpeed();

        if (echoingArcana == null || castSpeed == null) {
            MnAIntegratedAdventures.LOGGER.warn("MIA could not add MnA cast speed to Malum Echoing Arcana: effect={}, attribute={}", echoingArcana, castSpeed);
            return;
        }

        // Same pattern as Gluttony, except this one uses MULTIPLY_BASE rather than MULTIPLY_TOTAL.
        echoingArcana.m_19472_(castSpeed, ECHOING_ARCANA_CAST_SPEED_UUID,
                MIACommonConfig.MALUM_ECHOING_ARCANA_CAST_SPEED_PER_LEVEL.get(), AttributeModifier.Operation.MULTIPLY_BASE);
    }
}
