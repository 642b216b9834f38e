// Stand-in for Minecraft's SoundBufferLibrary (the game can't be had here): only what this mod uses.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    /** getStream: no sound files are available here, so the stream fails to open. */
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation path, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(path.toString()));
    }
}
