// Stand-in for the magic mod's attribute add-on's AttributeRegistry (that mod can't be had here): only what this mod uses.
package com.energizedblast.mna_attributes.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The add-on's spell damage, cast speed and mana regen attributes, registered under "mna_attributes" when this class is first used. */
public final class AttributeRegistry {
    public static final RegistryObject<Attribute> SPELL_DAMAGE = attribute("spell_damage", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> SPELL_DAMAGE_MULTIPLIER = attribute("spell_damage_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> CAST_SPEED = attribute("cast_speed", 1.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> MANA_REGEN = attribute("mana_regen", 1.0D, 0.0D, 1024.0D);

    private AttributeRegistry() {}

    private static RegistryObject<Attribute> attribute(String name, double base, double min, double max) {
        ResourceLocation id = new ResourceLocation("mna_attributes", name);
        if (!ForgeRegistries.ATTRIBUTES.containsKey(id))
            ForgeRegistries.ATTRIBUTES.register(id, new RangedAttribute("attribute.mna_attributes." + name, base, min, max));
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
