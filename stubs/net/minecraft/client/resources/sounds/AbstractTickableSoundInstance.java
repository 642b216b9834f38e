// Stand-in for Minecraft's AbstractTickableSoundInstance (the game can't be had here): only what this mod uses.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound's state (position, volume, pitch, looping); no audio is played here. */
public abstract class AbstractTickableSoundInstance implements SoundInstance {
    protected Sound f_119570_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    private final SoundEvent soundEvent;
    private final SoundSource source;
    private final RandomSource random;
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        this.soundEvent = soundEvent;
        this.source = source;
        this.random = random;
    }

    /** resolve: no sound definitions are loaded here, so nothing resolves. */
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        return null;
    }

    public boolean m_7784_() {
        return false;
    }

    public abstract void m_7788_();

    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return buffers.m_120204_(sound.m_119790_(), looping);
    }


    protected final void m_119609_() {
        this.stopped = true;
        this.f_119578_ = false;
    }
}
