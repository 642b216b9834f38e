// Stand-in for Malum's MobEffectRegistry (that mod can't be had here): only what this mod uses.
package com.sammy.malum.registry.common;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MobEffectRegistry {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "malum");

    public static final RegistryObject<MobEffect> WICKED_INTENT = EFFECTS.register("wicked_intent",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x6B2A8C) { });
    // Looked up by id by the mod.
    public static final RegistryObject<MobEffect> GLUTTONY = EFFECTS.register("gluttony",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xD1A054) { });
    public static final RegistryObject<MobEffect> ECHOING_ARCANA = EFFECTS.register("echoing_arcana",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x9E6BD8) { });
}
