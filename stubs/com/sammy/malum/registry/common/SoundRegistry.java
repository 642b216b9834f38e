// Stand-in for Malum's SoundRegistry (that mod can't be had here): only what this mod uses.
package com.sammy.malum.registry.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Declares Malum's sounds as deferred entries; each becomes a SoundEvent named by its own id under
 * malum.
 */
public class SoundRegistry {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "malum");

    public static final RegistryObject<SoundEvent> HIDDEN_BLADE_DISRUPTED = sound("hidden_blade_disrupted");
    public static final RegistryObject<SoundEvent> HIDDEN_BLADE_UNLEASHED = sound("hidden_blade_unleashed");

    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("malum", name)));
    }
}
