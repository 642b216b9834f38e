// Stand-in for Minecraft's SoundManager (the game can't be had here): only what this mod uses.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** No audio here: playing a sound does nothing. */
public class SoundManager {
    public void m_120367_(SoundInstance sound) {
    }

    /** Nothing plays here, so no sound is ever active. */
    public boolean m_120403_(SoundInstance sound) {
        return false;
    }
}
