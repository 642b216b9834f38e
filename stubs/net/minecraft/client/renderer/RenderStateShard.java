// Stand-in for Minecraft's RenderStateShard (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named piece of render state; setting it up or clearing it runs its actions (no GL here). */
public abstract class RenderStateShard {
    protected static final RenderStateShard f_110110_ = new Simple("no_cull");
    protected static final RenderStateShard f_110111_ = new Simple("no_depth_test");
    protected static final RenderStateShard f_110112_ = new Simple("equal_depth_test");
    protected static final RenderStateShard f_110113_ = new Simple("lequal_depth_test");
    protected static final RenderStateShard f_110114_ = new Simple("color_depth_write");
    protected static final RenderStateShard f_110115_ = new Simple("color_write");
    protected static final RenderStateShard f_110123_ = new Simple("main_target");
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency");
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency");
    protected static final RenderStateShard f_110152_ = new Simple("lightmap");
    protected static final RenderStateShard f_110154_ = new Simple("overlay");

    /**
     * These shader shards supply null; Minecraft's supply the game renderer's built-in shaders.
     */
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard f_173112_ = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard f_173114_ = new ShaderStateShard(() -> null);

    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        setupState.run();
    }

    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    private static final class Simple extends RenderStateShard {
        Simple(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        /**
         * The supplier is kept but setting up does nothing; Minecraft's shard sets it as the
         * active shader.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> { }, () -> { });
            this.shader = shader;
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        /**
         * Blur and mipmap are ignored and setup binds nothing; Minecraft's shard binds the texture
         * with those filter settings.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> { }, () -> { });
            this.texture = texture;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + texture + "]";
        }
    }

    public static class MultiTextureStateShard extends RenderStateShard {
        private final List<ResourceLocation> textures;

        MultiTextureStateShard(List<ResourceLocation> textures) {
            super("multi_texture", () -> { }, () -> { });
            this.textures = List.copyOf(textures);
        }

        public static Builder m_173127_() {
            return new Builder();
        }

        @Override
        public String toString() {
            return f_110133_ + textures;
        }

        public static final class Builder {
            private final List<ResourceLocation> textures = new ArrayList<>();

            /**
             * Only the texture is kept; Minecraft keeps the blur and mipmap flags for each
             * texture.
             */
            public Builder m_173132_(ResourceLocation texture, boolean blur, boolean mipmap) {
                textures.add(texture);
                return this;
            }

            public MultiTextureStateShard m_173131_() {
                return new MultiTextureStateShard(textures);
            }
        }
    }
}
