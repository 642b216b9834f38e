// Stand-in for Minecraft's RenderType (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A named vertex format, mode and buffer size with its state; nothing is drawn here. */
public class RenderType extends RenderStateShard {
    private static final RenderType TRANSLUCENT = new RenderType("translucent", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 2097152, true, true, () -> { }, () -> { });
    private static final RenderType END_PORTAL = new RenderType("end_portal", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { });

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * Setup runs the set shards in the order their slots were first set; Minecraft runs every
     * slot, defaults included, in a fixed order.
     */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.values().forEach(RenderStateShard::m_110185_),
                () -> state.shards.values().forEach(RenderStateShard::m_110188_));
    }

    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    public static RenderType m_173239_() {
        return END_PORTAL;
    }

    /**
     * A new type is built on each call and has no shader shard; Minecraft caches one per texture
     * and sets the entity translucent shader.
     */
    public static RenderType m_110473_(ResourceLocation texture) {
        return m_173215_("entity_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_).m_110661_(f_110110_).m_110671_(f_110152_).m_110677_(f_110154_)
                        .m_110691_(true));
    }

    public int m_110507_() {
        return bufferSize;
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public static final class CompositeState {
        private final Map<String, RenderStateShard> shards;

        private CompositeState(Map<String, RenderStateShard> shards) {
            this.shards = shards;
        }

        public static Builder m_110628_() {
            return new Builder();
        }

        public static final class Builder {
            private final Map<String, RenderStateShard> shards = new LinkedHashMap<>();

            private Builder set(String slot, RenderStateShard shard) {
                shards.put(slot, shard);
                return this;
            }

            public Builder m_173292_(RenderStateShard shader) {
                return set("shader", shader);
            }

            public Builder m_173290_(RenderStateShard texture) {
                return set("texture", texture);
            }

            public Builder m_110685_(RenderStateShard transparency) {
                return set("transparency", transparency);
            }

            public Builder m_110687_(RenderStateShard writeMask) {
                return set("write_mask", writeMask);
            }

            public Builder m_110661_(RenderStateShard cull) {
                return set("cull", cull);
            }

            public Builder m_110663_(RenderStateShard depthTest) {
                return set("depth_test", depthTest);
            }

            public Builder m_110671_(RenderStateShard lightmap) {
                return set("lightmap", lightmap);
            }

            public Builder m_110677_(RenderStateShard overlay) {
                return set("overlay", overlay);
            }

            public Builder m_110675_(RenderStateShard output) {
                return set("output", output);
            }

            /**
             * The outline flag is ignored and unset slots stay absent; Minecraft fills them with
             * default shards and records the flag.
             */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(new LinkedHashMap<>(shards));
            }
        }
    }
}
