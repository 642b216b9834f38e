package com.belbevan.mia.spell.spellblade.etching;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves Apothic Attributes' crit attributes by id from the attribute registry. Both lookups
 * return {@code null} when the attribute isn't registered.
 */
public final class ApothicAttributes {

    /**
     * Both ids live in the "attributeslib" namespace; if that mod isn't loaded the registry has no
     * entry and the accessors below return null.
     */
    private static final ResourceLocation CRIT_CHANCE_ID = new ResourceLocation("attributeslib", "crit_chance");
    private static final ResourceLocation CRIT_DAMAGE_ID = new ResourceLocation("attributeslib", "crit_damage");

    private ApothicAttributes() {
    }

    @Nullable
    public static Attribute critChance() {
        // Resolved on every call rather than cached, so the result follows whatever the registry
        // holds at call time.
        return ForgeRegistries.ATTRIBUTES.getValue(CRIT_CHANCE_ID);
    }

    @Nullable
    public static Attribute critDamage() {
        return ForgeRegistries.ATTRIBUTES.getValue(CRIT_DAMAGE_ID);
    }
}
