/*
 * Looks up attributes by fixed registry id in the Forge attribute registry. Each accessor returns
 * null when its id is not registered, which lets callers such as the sublimation attribute sync
 * skip that bonus.
 */
package com.belbevan.mia.flesh;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

public final class MIAAttributes {
    /**
     * Four ids are in the mna_attributes namespace, and the arrow velocity id is in attributeslib.
     */
    private static final ResourceLocation MANA_REGEN = new ResourceLocation("mna_attributes", "mana_regen");
    private static final ResourceLocation CAST_SPEED = new ResourceLocation("mna_attributes", "cast_speed");
    private static final ResourceLocation SPELL_DAMAGE = new ResourceLocation("mna_attributes", "spell_damage");
    private static final ResourceLocation SPELL_DAMAGE_MULTIPLIER = new ResourceLocation("mna_attributes", "spell_damage_multiplier");
    private static final ResourceLocation ARROW_VELOCITY = new ResourceLocation("attributeslib", "arrow_velocity");

    private MIAAttributes() {
    }

    @Nullable
    public static Attribute manaRegen() {
        // The registry is queried on every call with no caching, so the result reflects the
        // registry at call time.
        return ForgeRegistries.ATTRIBUTES.getValue(MANA_REGEN);
    }

    @Nullable
    public static Attribute castSpeed() {
        return ForgeRegistries.ATTRIBUTES.getValue(CAST_SPEED);
    }

    @Nullable
    public static Attribute spellDamage() {
        return ForgeRegistries.ATTRIBUTES.getValue(SPELL_DAMAGE);
    }

    @Nullable
    public static Attribute spellDamageMultiplier() {
        return ForgeRegistries.ATTRIBUTES.getValue(SPELL_DAMAGE_MULTIPLIER);
    }

    @Nullable
    public static Attribute arrowVelocity() {
        return ForgeRegistries.ATTRIBUTES.getValue(ARROW_VELOCITY);
    }
}
