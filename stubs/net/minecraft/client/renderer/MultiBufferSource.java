// Stand-in for Minecraft's MultiBufferSource (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    /** One builder per fixed render type, the shared one for the rest; nothing is drawn here. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> fixedBuffers;

        protected BufferSource(BufferBuilder sharedBuffer, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return fixedBuffers.getOrDefault(type, sharedBuffer);
        }

        /** endBatch: the batch of this type would be drawn now. */
        public void m_109912_(RenderType type) {
        }
    }
}
