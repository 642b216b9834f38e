/*
 * Decides which of the mod's mixins apply. The decision rests on the mods in FMLLoader's loading
 * list and on whether target classes expose the expected method signatures, read with ASM from
 * class loader resources. MagiChem compatibility mixins are turned off whenever MagiChem's own
 * NBT-preserving recipe class is found as a resource. The plugin also starts MixinExtras when the
 * config loads; its remaining hooks do nothing.
 */
package com.belbevan.mia.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class MIAMixinConfigPlugin implements IMixinConfigPlugin {
	/**
	 * Class names of the gated mixins; shouldApplyMixin compares the same names as string
	 * literals.
	 */
	private static final String GOETY_DARK_ANVIL_MIXIN = "com.belbevan.mia.mixin.GoetyDarkAnvilMenuMixin";
	private static final String GOETY_APOSTLE_TELEPORT_MIXIN = "com.belbevan.mia.mixin.GoetyApostleTeleportMixin";
	private static final String GOETY_AWAKEN_NAMELESS_ONE_TELEPORT_MIXIN = "com.belbevan.mia.mixin.GoetyAwakenNamelessOneTeleportMixin";
	private static final String GOETY_BLINK_SYMPHONY_MIXIN = "com.belbevan.mia.mixin.GoetyBlinkSymphonyMixin";
	private static final String GOETY_APOSTLE_TRUE_DAMAGE_MIXIN = "com.belbevan.mia.mixin.GoetyApostleTrueDamageMixin";
	private static final String GOETY_VIZIER_TRUE_DAMAGE_MIXIN = "com.belbevan.mia.mixin.GoetyVizierTrueDamageMixin";
	private static final String GOETY_ENDER_KEEPER_TRUE_DAMAGE_MIXIN = "com.belbevan.mia.mixin.GoetyEnderKeeperTrueDamageMixin";
	private static final String GOETY_AWAKEN_NAMELESS_ONE_DAMAGE_CAP_MIXIN = "com.belbevan.mia.mixin.GoetyAwakenNamelessOneDamageCapMixin";
	private static final String GOETY_SHIELDING_DAMAGE_MIXIN = "com.belbevan.mia.mixin.GoetyShieldingDamageMixin";
	private static final String GOETY_POTION_EVENTS = "com.Polarice3.Goety.common.events.PotionEvents";
	private static final String ISS_OAKSKIN_ACID_MIXIN = "com.belbevan.mia.mixin.ISSOakskinAcidMixin";
	private static final String ISS_OAKSKIN_EFFECT = "io.redspace.ironsspellbooks.effect.OakskinEffect";
	/**
	 * JVM descriptor for a method taking one int and returning a float, matched against
	 * getReductionAmount.
	 */
	private static final String ISS_OAKSKIN_REDUCTION_HELPER_DESCRIPTOR = "(I)F";
	private static final String GOETY_AWAKEN_DAMAGE_CAP_MANAGER = "com.k1sak1.goetyawaken.common.entities.hostile.undead.necromancer.damagecap.DamageCapManager";
	private static final String GOETY_AWAKEN_APPLY_DAMAGE_CAP_DESCRIPTOR = "(Lnet/minecraft/world/damagesource/DamageSource;F)F";
	private static final String LEGENDARY_MONSTERS_CLOUD_GOLEM_TRUE_DAMAGE_MIXIN = "com.belbevan.mia.mixin.LegendaryMonstersCloudGolemTrueDamageMixin";
	private static final String LEGENDARY_MONSTERS_POSSESSED_PALADIN_TRUE_DAMAGE_MIXIN = "com.belbevan.mia.mixin.LegendaryMonstersPossessedPaladinTrueDamageMixin";
	private static final String NATIVE_MAGICHEM_NBT_MARKER = "com/aranaira/magichem/recipe/NbtPreservingRecipe.class";
	/**
	 * Computed once when the class initializes, by looking up the class file as a resource without
	 * loading it.
	 */
	private static final boolean MAGICHEM_HAS_NATIVE_NBT = MIAMixinConfigPlugin.class.getClassLoader().getResource("com/aranaira/magichem/recipe/NbtPreservingRecipe.class") != null;
	/**
	 * Mixins skipped when MAGICHEM_HAS_NATIVE_NBT is true; Set.of gives an immutable set and would
	 * throw on a duplicate name.
	 */
	private static final Set<String> MAGICHEM_NBT_COMPAT_MIXINS = Set.of(
		"com.belbevan.mia.mixin.MagiChemExaltationRecipeSerializerMixin",
		"com.belbevan.mia.mixin.MagiChemSublimationRecipeSerializerMixin",
		"com.belbevan.mia.mixin.MagiChemIlluminationRecipeSerializerMixin",
		"com.belbevan.mia.mixin.MagiChemVitriolationRecipeSerializerMixin",
		"com.belbevan.mia.mixin.MagiChemSublimationRecipeLookupMixin",
		"com.belbevan.mia.mixin.MagiChemAlchemicalNexusBlockEntityMixin",
		"com.belbevan.mia.mixin.MagiChemPrimeAggregatorBlockEntityMixin",
		"com.belbevan.mia.mixin.client.MagiChemPrimeAggregatorScreenMixin",
		"com.belbevan.mia.mixin.MagiChemAstralObserverNbtPreservationMixin",
		"com.belbevan.mia.mixin.MagiChemAcidBasinNbtPreservationMixin",
		"com.belbevan.mia.mixin.MagiChemDeviceRecipeSyncDataC2SPacketMixin",
		"com.belbevan.mia.mixin.MagiChemFulminationRecipeSerializerMixin",
		"com.belbevan.mia.mixin.MagiChemSkywrathAltarNbtPreservationMixin",
		"com.belbevan.mia.mixin.MagiChemColorationRecipeSerializerMixin",
		"com.belbevan.mia.mixin.MagiChemColorationRecipeLookupMixin",
		"com.belbevan.mia.mixin.MagiChemVariegatorNbtPreservationMixin",
		"com.belbevan.mia.mixin.MagiChemColoringCauldronNbtPreservationMixin",
		"com.belbevan.mia.mixin.client.MagiChemColorationRecipeCategoryMixin"
	);

	public void onLoad(String mixinPackage) {
		// MixinExtras must be initialised here because several of these mixins use
		// ModifyExpressionValue and WrapOperation.
		MixinExtrasBootstrap.init();
	}

	public String getRefMapperConfig() {
		return null;
	}

	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Checked first, so the MagiChem names are turned off before any other rule is looked at.
		if (MAGICHEM_HAS_NATIVE_NBT && MAGICHEM_NBT_COMPAT_MIXINS.contains(mixinClassName)) {
			return false;
		} else if ("com.belbevan.mia.mixin.GoetyAwakenNamelessOneTeleportMixin".equals(mixinClassName)) {
			// A null loading mod list makes this false, as in every other branch that checks mods.
			return FMLLoader.getLoadingModList() != null && FMLLoader.getLoadingModList().getModFileById("goetyawaken") != null;
		} else if ("com.belbevan.mia.mixin.GoetyAwakenNamelessOneDamageCapMixin".equals(mixinClassName)) {
			// Needs goetyawaken loaded and applyDamageCap(DamageSource, float) returning float on
			// DamageCapManager; if either is absent the mixin is skipped.
			return FMLLoader.getLoadingModList() != null
				&& FMLLoader.getLoadingModList().getModFileById("goetyawaken") != null
				&& hasMethod(
					"com.k1sak1.goetyawaken.common.entities.hostile.undead.necromancer.damagecap.DamageCapManager",
					"applyDamageCap",
					"(Lnet/minecraft/world/damagesource/DamageSource;F)F"
				);
		} else if ("com.belbevan.mia.mixin.GoetyShieldingDamageMixin".equals(mixinClassName)) {
			return FMLLoader.getLoadingModList() != null
				&& FMLLoader.getLoadingModList().getModFileById("goety") != null
				&& hasMethod(
					"com.Polarice3.Goety.common.events.PotionEvents",
					"DamageEvents",
					"(Lnet/minecraftforge/event/entity/living/LivingDamageEvent;)V"
				);
		} else if ("com.belbevan.mia.mixin.ISSOakskinAcidMixin".equals(mixinClassName)) {
			// Both methods are checked because the mixin targets reduceDamage and matches the
			// getReductionAmount call inside it.
			return FMLLoader.getLoadingModList() != null
				&& FMLLoader.getLoadingModList().getModFileById("irons_spellbooks") != null
				&& hasMethod("io.redspace.ironsspellbooks.effect.OakskinEffect", "reduceDamage", "(Lnet/minecraftforge/event/entity/living/LivingHurtEvent;)V")
				&& hasMethod("io.redspace.ironsspellbooks.effect.OakskinEffect", "getReductionAmount", "(I)F");
		} else {
			// Trace: LegendaryMonstersCloudGolemTrueDamageMixin needs legendary_monsters.
			// GoetyVizierTrueDamageMixin is not a Legendary Monsters name and is one of the six
			// Goety names, so it needs goety. Any other name returns true.
			return !"com.belbevan.mia.mixin.LegendaryMonstersCloudGolemTrueDamageMixin".equals(mixinClassName) && !"com.belbevan.mia.mixin.LegendaryMonstersPossessedPaladinTrueDamageMixin".equals(mixinClassName)
				? (
					"com.belbevan.mia.mixin.GoetyDarkAnvilMenuMixin".equals(mixinClassName)
						|| "com.belbevan.mia.mixin.GoetyApostleTeleportMixin".equals(mixinClassName)
						|| "com.belbevan.mia.mixin.GoetyBlinkSymphonyMixin".equals(mixinClassName)
						|| "com.belbevan.mia.mixin.GoetyApostleTrueDamageMixin".equals(mixinClassName)
						|| "com.belbevan.mia.mixin.GoetyVizierTrueDamageMixin".equals(mixinClassName)
						|| "com.belbevan.mia.mixin.GoetyEnderKeeperTrueDamageMixin".equals(mixinClassName)
				)
					? FMLLoader.getLoadingModList() != null && FMLLoader.getLoadingModList().getModFileById("goety") != null
					: true
			: FMLLoader.getLoadingModList() != null && FMLLoader.getLoadingModList().getModFileById("legendary_monsters") != null;
		}
	}

	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	public List<String> getMixins() {
		// Returning null adds no mixins beyond those listed in the config.
		return null;
	}

	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	private static boolean hasMethod(String className, String methodName, String descriptor) {
		// Example: io.redspace.ironsspellbooks.effect.OakskinEffect becomes
		// io/redspace/ironsspellbooks/effect/OakskinEffect.class.
		String resourceName = className.replace('.', '/') + ".class";

		// Try-with-resources closes the stream on every path, including the early returns.
		try (InputStream stream = MIAMixinConfigPlugin.class.getClassLoader().getResourceAsStream(resourceName)) {
			if (stream == null) {
				// A class that is not on the class path counts as lacking the method.
				return false;
			}

			ClassNode classNode = new ClassNode();
			// 7 = SKIP_CODE | SKIP_DEBUG | SKIP_FRAMES; only method signatures are needed
			new ClassReader(stream).accept(classNode, 7);
			Iterator iterator = classNode.methods.iterator();

			while (iterator.hasNext()) {
				MethodNode method = (MethodNode)iterator.next();
				// Both the name and the full descriptor must match, so overloads with other
				// signatures do not count.
				if (methodName.equals(method.name) && descriptor.equals(method.desc)) {
					return true;
				}
			}

			return false;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}
}
