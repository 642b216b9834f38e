/*
 * Queues five enchantments on a Forge deferred register under the mia namespace. Nothing is
 * created until ENCHANTMENTS is registered on the mod event bus. After that, each RegistryObject
 * field resolves to its enchantment instance.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.enchantment.ConstructHatEnchantment;
import com.belbevan.mia.enchantment.JumpOnDeviceEnchantment;
import com.belbevan.mia.enchantment.MnemonicEchoEnchantment;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** MIA enchantments. */
public final class MIAEnchantmentRegistry {

	public static final DeferredRegister<Enchantment> ENCHANTMENTS = DeferredRegister.create(
			ForgeRegistries.ENCHANTMENTS, "mia");

	/**
	 * Calling get() on these fields before the enchantment registry event has run fails, because
	 * the object does not exist yet.
	 */
	public static final RegistryObject<JumpOnDeviceEnchantment> JUMP_ON_DEVICE = ENCHANTMENTS.register(
			"jump_on_device", JumpOnDeviceEnchantment::new);

	public static final RegistryObject<MnemonicEchoEnchantment> MNEMONIC_ECHO = ENCHANTMENTS.register(
			"mnemonic_echo", MnemonicEchoEnchantment::new);

	/**
	 * Three ids share one class. The constructor reference builds a separate instance for each id,
	 * so these enchantments differ only by registry name.
	 */
	public static final RegistryObject<ConstructHatEnchantment> RUNIC_AEGIS = ENCHANTMENTS.register(
			"runic_aegis", ConstructHatEnchantment::new);

	public static final RegistryObject<ConstructHatEnchantment> ARCANE_BOMBARDMENT = ENCHANTMENTS.register(
			"arcane_bombardment", ConstructHatEnchantment::new);

	public static final RegistryObject<ConstructHatEnchantment> POTION_SPRAYING = ENCHANTMENTS.register(
			"potion_spraying", ConstructHatEnchantment::new);

	private MIAEnchantmentRegistry() {}
}
