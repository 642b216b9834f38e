// Stand-in for the magic mod's EffectInit (that mod can't be had here): only what this mod uses.
package com.mna.effects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The magic mod's effects, registered under "mna" when this class is first used. */
public final class EffectInit {
    public static final RegistryObject<MobEffect> ENTANGLE = effect("entangle", MobEffectCategory.HARMFUL);
    public static final RegistryObject<MobEffect> GRAVITY_WELL = effect("gravity_well", MobEffectCategory.HARMFUL);
    public static final RegistryObject<MobEffect> MANA_STUNT = effect("mana_stunt", MobEffectCategory.HARMFUL);
    public static final RegistryObject<MobEffect> FRAILTY = effect("frailty", MobEffectCategory.HARMFUL);
    public static final RegistryObject<MobEffect> MANA_BOOST = effect("mana_boost", MobEffectCategory.BENEFICIAL);

    private EffectInit() {}

    private static RegistryObject<MobEffect> effect(String name, MobEffectCategory category) {
        ResourceLocation id = new ResourceLocation("mna", name);
        if (!ForgeRegistries.MOB_EFFECTS.containsKey(id)) ForgeRegistries.MOB_EFFECTS.register(id, new MobEffect(category, 0x808080) {});
        return RegistryObject.create(id, ForgeRegistries.MOB_EFFECTS);
    }
}
