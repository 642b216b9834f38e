// Stand-in for Minecraft's AudioStream (the game can't be had here): only what this mod uses.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat m_6206_();

    ByteBuffer m_7118_(int size) throws IOException;
}
