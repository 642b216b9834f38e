/*
 * Keeps client-side sky state per dimension and mirror records per caster, built from server state
 * packets, and uses them to draw a cube-shaped sky, a tinted full-screen overlay and a fog tint.
 * updateState writes or clears entries. currentSky is the read path for all three render hooks,
 * and it also expires FADING skies whose end tick has passed. Lance packets reach the lance
 * renderer only while the caster's stored mirror belongs to the same cast, and each mirror removal
 * also tells the lance renderer to drop that cast. All state is static and is wiped when the
 * checked level unloads.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.WaterMirrorLancesS2CPacket;
import com.belbevan.mia.network.WaterMirrorStateS2CPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side Water Mirror coordinator.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WaterMirrorClient {
    /**
     * Half-width of the cube drawn around the camera, so its vertices span -16 to 16 on each axis.
     */
    private static final float SKY_CUBE_RADIUS = 16.0F;

    /**
     * A single builder shared by every sky draw, so renderSky has to finish one build before
     * another can begin.
     */
    private static final BufferBuilder SKY_BUFFER = new BufferBuilder(WaterMirrorRenderType.SKY.m_110507_());
    /**
     * Holds at most one sky per dimension; a newer non-CLEAR state for a dimension overwrites the
     * old one even when it comes from another cast.
     */
    private static final Map<ResourceLocation, SkyState> SKIES = new HashMap<>();
    /**
     * Keyed by caster; ACTIVE updates keep at most one mirror per dimension.
     */
    private static final Map<UUID, Mirror> MIRRORS = new HashMap<>();

    private WaterMirrorClient() {
    }

    /** Applies an authoritative server state packet to the local visual registry. */
    public static void updateState(WaterMirrorStateS2CPacket packet) {
        // A CLEAR removes the sky only if its cast id matches, so a late CLEAR from an older cast
        // leaves a newer cast's sky in place.
        if (packet.stage() == WaterMirrorStateS2CPacket.Stage.CLEAR) {
            SkyState current = SKIES.get(packet.dimension());
            if (current != null && current.castId.equals(packet.castId())) {
                SKIES.remove(packet.dimension());
            }
            // This runs even when the sky was kept, so the lance renderer is always told to drop
            // this cast.
            removeMirror(packet.casterId(), packet.castId());
            return;
        }
        SkyState state = new SkyState(
                packet.casterId(),
                packet.castId(),
                packet.stage(),
                packet.dimension(),
                packet.seed(),
                packet.focusX(),
                packet.focusY(),
                packet.focusZ(),
                packet.startTick(),
                packet.endTick(),
                packet.frozenFormationAge()
        );
        SKIES.put(packet.dimension(), state);
        if (packet.stage() == WaterMirrorStateS2CPacket.Stage.ACTIVE) {
            // Removes every mirror in the packet's dimension before inserting, e.g. caster B going
            // ACTIVE where caster A has a mirror removes A's entry, which leaves one mirror per
            // dimension.
            MIRRORS.entrySet().removeIf(entry -> entry.getValue().dimension.equals(packet.dimension()));
            MIRRORS.put(packet.casterId(), new Mirror(packet.castId(), packet.dimension(), packet.seed(), packet.startTick()));
        } else {
            // Any stage other than ACTIVE drops the caster's mirror, so addLances ignores that
            // cast's packets from then on.
            removeMirror(packet.casterId(), packet.castId());
        }
    }

    /**
     * The map entry goes only if it holds the same cast, while the lance renderer's removeCast
     * runs every time.
     */
    private static void removeMirror(UUID casterId, UUID castId) {
        Mirror current = MIRRORS.get(casterId);
        if (current != null && current.castId.equals(castId)) {
            MIRRORS.remove(casterId);
        }
        WaterMirrorLanceRenderer.removeCast(castId);
    }

    /** Forwards a lance packet to the renderer if it belongs to the caster's current mirror. */
    public static void addLances(WaterMirrorLancesS2CPacket packet) {
        Mirror mirror = MIRRORS.get(packet.casterId());
        // Drops packets from casters with no mirror and packets from a cast the mirror no longer
        // matches.
        if (mirror == null || !mirror.castId.equals(packet.castId())) {
            return;
        }
        WaterMirrorLanceRenderer.add(packet);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        ResourceLocation dimension = minecraft.f_91073_.m_46472_().m_135782_();
        SkyState sky = currentSky(minecraft, dimension);
        // The sky and the apertures draw at AFTER_SKY and the world lances at AFTER_PARTICLES;
        // both lance passes need the sky to be ACTIVE.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && sky != null) {
            renderSky(event.getPoseStack(), sky, minecraft.f_91073_.m_46467_(), event.getPartialTick());
            if (sky.stage == WaterMirrorStateS2CPacket.Stage.ACTIVE) {
                WaterMirrorLanceRenderer.renderApertures(
                        event.getPoseStack(),
                        event.getCamera().m_90583_(),
                        minecraft.f_91073_.m_46467_(),
                        event.getPartialTick()
                );
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && sky != null
                && sky.stage == WaterMirrorStateS2CPacket.Stage.ACTIVE) {
            WaterMirrorLanceRenderer.renderWorld(
                    event.getPoseStack(),
                    event.getCamera().m_90583_(),
                    minecraft.f_91073_.m_46467_(),
                    event.getPartialTick()
            );
        }
    }

    @SubscribeEvent
    public static void renderSceneGrade(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        SkyState sky = currentSky(minecraft, minecraft.f_91073_.m_46472_().m_135782_());
        if (sky == null) {
            return;
        }
        float partialTick = minecraft.m_91296_();
        VisualFrame frame = sky.frame(minecraft.f_91073_.m_46467_() + partialTick);
        int color = sceneGrade(frame.age, frame.opacity, minecraft.f_91073_.m_46467_() + partialTick);
        // A zero alpha byte skips the fill, e.g. any age of 300 or more leaves sceneGrade's alpha
        // at 0.
        if (color >>> 24 == 0) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Covers the screen from the origin to the window's two reported dimensions with the
        // packed ARGB colour.
        event.getGuiGraphics().m_280509_(0, 0, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_(), color);
        RenderSystem.disableBlend();
    }

    @SubscribeEvent
    public static void tintFog(ViewportEvent.ComputeFogColor event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        SkyState sky = currentSky(minecraft, minecraft.f_91073_.m_46472_().m_135782_());
        if (sky == null) {
            return;
        }
        VisualFrame frame = sky.frame(minecraft.f_91073_.m_46467_() + minecraft.m_91296_());
        float[] tint = fogTint(frame.age);
        // Tint strength is scaled by the frame's opacity, e.g. age 80 at full opacity gives 0.38,
        // and half opacity gives 0.19.
        float strength = tint[3] * frame.opacity;
        event.setRed(Mth.m_14179_(strength, event.getRed(), tint[0]));
        event.setGreen(Mth.m_14179_(strength, event.getGreen(), tint[1]));
        event.setBlue(Mth.m_14179_(strength, event.getBlue(), tint[2]));
    }

    /**
     * The three render hooks read the sky through this method, so the expiry check below runs on
     * their next frame.
     */
    private static SkyState currentSky(Minecraft minecraft, ResourceLocation dimension) {
        SkyState sky = SKIES.get(dimension);
        if (sky == null) {
            return null;
        }
        // FADING skies are removed on the first read at or after endTick, together with their
        // mirror and lances; other stages leave only through CLEAR or a level unload.
        if (sky.stage == WaterMirrorStateS2CPacket.Stage.FADING && minecraft.f_91073_.m_46467_() >= sky.endTick) {
            SKIES.remove(dimension);
            removeMirror(sky.casterId, sky.castId);
            return null;
        }
        return sky;
    }

    private static void renderSky(PoseStack pose, SkyState sky, long time, float partial) {
        ShaderInstance shader = WaterMirrorShaders.sky();
        // A null shader means the sky shader failed to load, so no sky is drawn.
        if (shader == null) {
            return;
        }
        VisualFrame frame = sky.frame(time + partial);
        // Copies the pose matrix before inverting it, so the pose stack's own matrix stays
        // unchanged.
        Matrix4f inverseSkyPose = new Matrix4f(pose.m_85850_().m_252922_()).invert();

        setUniform(shader, "GameTime", time + partial);
        setUniform(shader, "FormationAge", frame.age);
        // Set to 1 only after an ACTIVE sky's formation age has reached its cap of 500.
        setUniform(shader, "ActiveState", sky.stage == WaterMirrorStateS2CPacket.Stage.ACTIVE && frame.age >= 500.0F ? 1.0F : 0.0F);
        setUniform(shader, "EffectOpacity", frame.opacity);
        // Scales the seed's low 16 bits into 0..1, e.g. 0x8000 gives 32768/65535, about 0.5.
        setUniform(shader, "VisualSeed", (sky.seed & 0xFFFFL) / 65535.0F);
        setUniform(shader, "InverseSkyPose", inverseSkyPose);
        setUniform(shader, "FocusDirection", sky.focusX, sky.focusY, sky.focusZ);

        SKY_BUFFER.m_166779_(WaterMirrorRenderType.SKY.m_173186_(), WaterMirrorRenderType.SKY.m_110508_());
        drawSkyCube(SKY_BUFFER, pose, SKY_CUBE_RADIUS);
        // Finishes the cube and draws it at once instead of queuing it with other render types.
        drawSkyImmediately(SKY_BUFFER.m_231175_());
    }

    private static void drawSkyImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        WaterMirrorRenderType.SKY.m_110185_();
        try {
            // With the depth test off the cube draws over whatever is already there, and with
            // depth writes off the world drawn later is not hidden by it.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            WaterMirrorRenderType.SKY.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Picks a colour and alpha band by formation age, then scales alpha by opacity, rounds it,
     * clamps it to 0..255 and packs ARGB. E.g. age 5 at opacity 1 gives 0.5 × 0.28 = 0.14, which
     * rounds to 36, so the result is 36<<24 | 6<<16 | 17<<8 | 31.
     */
    private static int sceneGrade(float age, float opacity, double time) {
        int red = 0;
        int green = 0;
        int blue = 0;
        float alpha = 0.0F;
        if (age < 28.0F) {
            red = 6; green = 17; blue = 31;
            alpha = Mth.m_14036_(age / 10.0F, 0.0F, 1.0F) * 0.28F;
        } else if (age < 62.0F) {
            red = 24; green = 62; blue = 84; alpha = 0.14F;
        } else if (age < 64.0F) {
            red = 255; green = 70; blue = 188; alpha = 0.70F;
        } else if (age < 67.0F) {
            red = 238; green = 194; blue = 119; alpha = 0.48F;
        } else if (age < 70.0F) {
            red = 48; green = 112; blue = 224; alpha = 0.34F;
        } else if (age < 100.0F) {
            red = 24; green = 70; blue = 132; alpha = 0.11F;
        } else if (age < 150.0F) {
            // Alpha here moves with game time within 0.035 either side of 0.13.
            red = 39; green = 52; blue = 67; alpha = 0.13F + 0.035F * Mth.m_14031_((float) time * 1.7F);
        } else if (age < 156.0F) {
            red = 204; green = 226; blue = 231;
            alpha = 0.31F * Mth.m_14036_((age - 150.0F) / 4.0F, 0.0F, 1.0F);
        } else if (age < 300.0F) {
            red = 48; green = 176; blue = 224;
            // Fades from 0.16 at age 156 to 0 at 300, e.g. age 228 gives 0.08.
            alpha = 0.16F * (1.0F - Mth.m_14036_((age - 156.0F) / 144.0F, 0.0F, 1.0F));
        }
        int packedAlpha = Mth.m_14045_(Math.round(alpha * opacity * 255.0F), 0, 255);
        return (packedAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns red, green and blue plus a tint strength in the fourth slot, chosen by formation
     * age.
     */
    private static float[] fogTint(float age) {
        if (age < 28.0F) {
            return new float[]{0.07F, 0.11F, 0.15F, Mth.m_14036_(age / 28.0F, 0.0F, 1.0F) * 0.48F};
        }
        if (age < 70.0F) {
            return new float[]{0.22F, 0.42F, 0.58F, 0.34F};
        }
        if (age < 100.0F) {
            return new float[]{0.15F, 0.31F, 0.52F, 0.38F};
        }
        if (age < 150.0F) {
            return new float[]{0.14F, 0.20F, 0.28F, 0.42F};
        }
        if (age < 156.0F) {
            float milk = Mth.m_14036_((age - 150.0F) / 6.0F, 0.0F, 1.0F);
            return new float[]{Mth.m_14179_(milk, 0.22F, 0.82F), Mth.m_14179_(milk, 0.27F, 0.88F), Mth.m_14179_(milk, 0.34F, 0.90F), 0.58F};
        }
        // From age 156 the colour moves from the milky values toward the water values over 144
        // ticks and clamps after that, e.g. age 228 sits halfway, with red 0.455.
        float water = Mth.m_14036_((age - 156.0F) / 144.0F, 0.0F, 1.0F);
        return new float[]{Mth.m_14179_(water, 0.72F, 0.19F), Mth.m_14179_(water, 0.84F, 0.53F), Mth.m_14179_(water, 0.89F, 0.72F), 0.42F};
    }

    private static void drawSkyCube(VertexConsumer consumer, PoseStack poseStack, float radius) {
        // Vertices go through the current pose, so the cube follows the camera's orientation with
        // no translation added here.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        float negative = -radius;
        float positive = radius;
        // Six quads forming a cube around the camera.
        face(consumer, pose, negative, negative, negative, negative, positive, negative, positive, positive, negative, positive, negative, negative);
        face(consumer, pose, positive, negative, positive, positive, positive, positive, negative, positive, positive, negative, negative, positive);
        face(consumer, pose, negative, negative, positive, negative, positive, positive, negative, positive, negative, negative, negative, negative);
        face(consumer, pose, positive, negative, negative, positive, positive, negative, positive, positive, positive, positive, negative, positive);
        face(consumer, pose, negative, positive, negative, negative, positive, positive, positive, positive, positive, positive, positive, negative);
        face(consumer, pose, negative, negative, positive, negative, negative, negative, positive, negative, negative, positive, negative, positive);
    }

    private static void face(
            VertexConsumer consumer,
            Matrix4f pose,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz
    ) {
        skyVertex(consumer, pose, ax, ay, az);
        skyVertex(consumer, pose, bx, by, bz);
        skyVertex(consumer, pose, cx, cy, cz);
        skyVertex(consumer, pose, dx, dy, dz);
    }

    private static void skyVertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z) {
        // Each vertex is opaque white, so what appears on screen comes from the sky shader.
        consumer.m_252986_(pose, x, y, z).m_6122_(255, 255, 255, 255).m_5752_();
    }

    private static void setUniform(ShaderInstance shader, String name, float value) {
        // Uniforms the shader does not declare are skipped, so a shader file that omits one still
        // draws.
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5985_(value);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, float x, float y, float z) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5889_(x, y, z);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, Matrix4f value) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5679_(value);
        }
    }

    /**
     * Clamps to 0..1 and applies the cubic 3v² − 2v³, e.g. 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Sky state, mirrors and the lance renderer's data are all cleared together, so a new
        // level starts with no leftover visuals.
        if (event.getLevel().m_5776_()) {
            SKIES.clear();
            MIRRORS.clear();
            WaterMirrorLanceRenderer.clear();
        }
    }

    private record Mirror(UUID castId, ResourceLocation dimension, long seed, long activatedAt) {
    }

    private record SkyState(
            UUID casterId,
            UUID castId,
            WaterMirrorStateS2CPacket.Stage stage,
            ResourceLocation dimension,
            long seed,
            float focusX,
            float focusY,
            float focusZ,
            long startTick,
            long endTick,
            int frozenFormationAge
    ) {
        /**
         * ACTIVE uses elapsed ticks clamped to 0..500 at full opacity. FADING freezes the age at
         * frozenFormationAge and lowers opacity, e.g. start 1000, end 1040 and now 1020 give
         * progress 0.5 and opacity 0.5. Other stages clamp the age to 0..300.
         */
        private VisualFrame frame(double now) {
            if (stage == WaterMirrorStateS2CPacket.Stage.ACTIVE) {
                return new VisualFrame(Mth.m_14036_((float) (now - startTick), 0.0F, 500.0F), 1.0F);
            }
            if (stage == WaterMirrorStateS2CPacket.Stage.FADING) {
                // The divisor is kept at 1 or more, so an end tick at or before the start tick
                // cannot divide by zero.
                float progress = (float) ((now - startTick) / Math.max(1.0, endTick - startTick));
                return new VisualFrame(frozenFormationAge, 1.0F - smoothStep(progress));
            }
            return new VisualFrame(Mth.m_14036_((float) (now - startTick), 0.0F, 300.0F), 1.0F);
        }
    }

    private record VisualFrame(float age, float opacity) {
    }
}
