// Stand-in for Minecraft's Sound (the game can't be had here): only what this mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

/** One sound file entry of a sound event, as the game's sounds.json describes it. */
public class Sound {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    /**
     * No getter reads this or preload here; Minecraft exposes both through shouldStream and
     * shouldPreload.
     */
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
                 boolean preload, int attenuationDistance) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation m_119787_() {
        return location;
    }

    public ResourceLocation m_119790_() {
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    public SampledFloat m_235146_() {
        return volume;
    }

    public SampledFloat m_235147_() {
        return pitch;
    }

    public int m_7789_() {
        return weight;
    }

    public Type m_119795_() {
        return type;
    }

    public int m_119798_() {
        return attenuationDistance;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
