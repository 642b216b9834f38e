// Stand-in for Minecraft's SoundEvents (the game can't be had here): only what this mod uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    // The game's ids for these fields are not known here; each gets its field name as id (sounds do nothing).
    public static final SoundEvent f_12001_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12001_"));
    public static final SoundEvent f_12090_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12090_"));
    public static final SoundEvent f_215772_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_215772_"));
}
