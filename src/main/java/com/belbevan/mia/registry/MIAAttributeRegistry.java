/*
 * Builds one ranged attribute lazily under the "mia" namespace and, during the attribute
 * modification event, adds it to two entity types. Constructs also get the two crit attributes,
 * but only when the lookup returns them and the construct does not already have them.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.spell.spellblade.etching.ApothicAttributes;
import com.mna.entities.EntityInit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * MIA custom attributes.
 *
 * <p>Registers the damage-reduction attribute and attaches it to players and animated
 * constructs, which also receive the crit attributes when those are available.
 */
public final class MIAAttributeRegistry {
  public static final DeferredRegister<Attribute> ATTRIBUTES =
      DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "mia");

  /**
   * Default 0.0 with bounds 0.0 to 0.99, so a stored value can never reach 1.0; for example, 1.5
   * clamps to 0.99.
   */
  public static final RegistryObject<Attribute> DAMAGE_REDUCTION = ATTRIBUTES.register(
      "damage_reduction",
      () -> new RangedAttribute("attribute.name.mia.damage_reduction", 0.0D, 0.0D, 0.99D).m_22084_(true));

  private MIAAttributeRegistry() {}

  /**
   * Calling get() on the registry objects requires the deferred register to have completed, so
   * this handler must run after attribute registration.
   */
  public static void addEntityAttributes(EntityAttributeModificationEvent event) {
    event.add(EntityType.f_20532_, DAMAGE_REDUCTION.get());
    event.add(EntityInit.ANIMATED_CONSTRUCT.get(), DAMAGE_REDUCTION.get());

    Attribute critChance = ApothicAttributes.critChance();
    Attribute critDamage = ApothicAttributes.critDamage();
    // A null lookup skips the add, and the has() check avoids attaching an attribute the construct
    // already carries.
    if (critChance != null && !event.has(EntityInit.ANIMATED_CONSTRUCT.get(), critChance)) {
      event.add(EntityInit.ANIMATED_CONSTRUCT.get(), critChance);
    }
    if (critDamage != null && !event.has(EntityInit.ANIMATED_CONSTRUCT.get(), critDamage)) {
      event.add(EntityInit.ANIMATED_CONSTRUCT.get(), critDamage);
    }
  }
}
