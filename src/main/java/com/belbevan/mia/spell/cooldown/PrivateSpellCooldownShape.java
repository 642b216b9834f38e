/*
 * Shapes with a separate cooldown supply its id, message key and base ticks; the demon-faction
 * bonus defaults to off.
 */
package com.belbevan.mia.spell.cooldown;

import net.minecraft.resources.ResourceLocation;

public interface PrivateSpellCooldownShape {
    ResourceLocation privateCooldownId();

    String privateCooldownMessageKey();

    int privateCooldownBaseTicks();

    default boolean allowsDemonFactionCooldownBonus() { return false; }
}
