// Stand-in for the magic mod's attribute add-on's AttributeRegistry (that mod can't be had here): only what this mod uses.
package com.energizedblast.mna_attributes.registry;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The add-on's spell damage, cast speed and mana regen attributes, created when the attribute registry's RegisterEvent fires. */
public final class AttributeRegistry {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "mna_attributes");
    public static final RegistryObject<Attribute> SPELL_DAMAGE = attribute("spell_damage", 0.0D);
    public static final RegistryObject<Attribute> SPELL_DAMAGE_MULTIPLIER = attribute("spell_damage_multiplier", 1.0D);
    public static final RegistryObject<Attribute> CAST_SPEED = attribute("cast_speed", 1.0D);
    public static final RegistryObject<Attribute> MANA_REGEN = attribute("mana_regen", 1.0D);

    private AttributeRegistry() {}

    private static RegistryObject<Attribute> attribute(String name, double base) {
        return ATTRIBUTES.register(name, () -> new RangedAttribute("attribute.mna_attributes." + name, base, 0.0D, 1024.0D));
    }
}
