// Stand-in for MagiChem's MobEffectsRegistry (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.registry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MobEffectsRegistry {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "magichem");

    public static final RegistryObject<MobEffect> ACID_WARD = EFFECTS.register("acid_ward",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x9FD94A) { });

    // Looked up by id by the mod (soul stones, puzzle box powers).
    static {
        for (String name : new String[]{"gigantic_vigor", "equanimity", "evanescence", "brutality", "malice",
                "radiant_resolve", "terantic_might", "memories_of_decadence"})
            EFFECTS.register(name, () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xC8A2E8) { });
    }
}
