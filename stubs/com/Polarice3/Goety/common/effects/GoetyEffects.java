// Stand-in for Goety's GoetyEffects (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

// The effects the mod looks up by id (goety:shielding, goety:shielded, goety:acid_venom).
public class GoetyEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "goety");

    static {
        EFFECTS.register("shielding", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x8FD3FF) { });
        EFFECTS.register("shielded", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x5AA9E6) { });
        EFFECTS.register("acid_venom", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x7CB518) { });
    }
}
