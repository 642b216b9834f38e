/*
 * Keeps a client-side table of block states placed by casts and draws each one every frame as a
 * color-cycling translucent copy of its block model, fading out before it expires. Server packets
 * go through update, which applies removals before additions into CELLS. At the AFTER_SKY stage,
 * captureView copies the pose and normal matrices at highest priority, before lower-priority
 * handlers at that stage run. At the AFTER_LEVEL stage, render runs at lowest priority and replays
 * those matrices, prunes expired cells and queues the rest into a dedicated buffer that it flushes
 * once. Nothing is drawn until a view has been captured for the current level, and unloading a
 * client level clears the cells and the captured view.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.CourtCellsS2CPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CourtOfBlissClient {
    /**
     * Ticks spent blending from one palette entry to the next, so a full pass over the six entries
     * takes 17 * 6 = 102 ticks.
     */
    private static final int COLOR_STEP_TICKS = 17;
    /**
     * During the last 10 ticks before expiry, alpha ramps linearly from its 0.72 peak down to
     * zero.
     */
    private static final int FADE_TICKS = 10;
    /**
     * Most models are sunk by this amount. Flat floor models are lifted by THIN_SURFACE_LIFT
     * instead; see renderPlantPart.
     */
    private static final float SURFACE_INSET = 0.02F;
    private static final float THIN_SURFACE_LIFT = 0.002F;
    /**
     * Six RGB triples that are blended in order, wrapping from the last entry back to the first.
     */
    private static final float[][] SPECTRAL_PALETTE = {
            {0.10F, 0.92F, 0.96F},
            {0.32F, 0.70F, 1.00F},
            {0.20F, 0.35F, 1.00F},
            {0.50F, 0.22F, 0.92F},
            {0.92F, 0.18F, 0.88F},
            {1.00F, 0.42F, 0.72F}
    };
    private static final RenderType RENDER_TYPE = CourtOfBlissRenderType.create();
    /**
     * A private buffer source with its own 64 KiB builder for RENDER_TYPE, so the single endBatch
     * call in render flushes only these quads. Any other render type requested from it falls back
     * to the 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource COURT_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(RENDER_TYPE, new BufferBuilder(65536)),
            new BufferBuilder(256));
    /**
     * Matrices copied at AFTER_SKY and reused by every frame's render pass; they are only
     * meaningful while hasCleanView is true.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();

    /**
     * Keyed by cast id and packed position, so two casts can hold the same block position
     * independently and removals only affect the cast that sent them.
     */
    private static final Map<Key, Cell> CELLS = new HashMap<>();
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;

    private CourtOfBlissClient() {
    }

    /**
     * Removals are applied before additions, so a position that is both removed and added in one
     * packet ends up present with the new state. An id that resolves to null, or to a state for
     * which m_60795_ holds, is skipped and leaves no entry, so any existing entry for that key
     * stays removed only if the removal list contained it.
     */
    public static void update(CourtCellsS2CPacket packet) {
        for (long position : packet.removals()) {
            CELLS.remove(new Key(packet.castId(), position));
        }
        for (CourtCellsS2CPacket.Cell cell : packet.additions()) {
            BlockState state = Block.m_49803_(cell.blockStateId());
            if (state == null || state.m_60795_()) {
                continue;
            }
            CELLS.put(new Key(packet.castId(), cell.position()),
                    new Cell(state, cell.expiryTick(), cell.placement(), cell.face()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        captureCleanView(Minecraft.m_91087_().f_91073_, event.getPoseStack());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Skips the frame when the captured view belongs to a different level, which prevents
        // stale matrices from a previous level being used after a switch.
        if (level == null || CELLS.isEmpty() || !hasCleanView || cleanViewLevel != level) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        Iterator<Map.Entry<Key, Cell>> iterator = CELLS.entrySet().iterator();
        VertexConsumer consumer = COURT_BUFFERS.m_6299_(RENDER_TYPE);
        Vec3 camera = event.getCamera().m_90583_();
        float[] color = spectralColor(now, event.getPartialTick());
        PoseStack pose = cleanViewPoseStack();

        while (iterator.hasNext()) {
            Map.Entry<Key, Cell> entry = iterator.next();
            Cell cell = entry.getValue();
            // Expiry is applied lazily, only while rendering, by removing entries through the
            // iterator. A cell whose position fails the m_46805_ check below is kept and is drawn
            // again once the check passes, provided it has not expired by then.
            if (now >= cell.expiry) {
                iterator.remove();
                continue;
            }

            BlockPos pos = BlockPos.m_122022_(entry.getKey().position);
            if (!minecraft.f_91073_.m_46805_(pos)) {
                continue;
            }
            // Remaining ticks over FADE_TICKS, clamped to [0, 1]. For example, with expiry 1000,
            // now 995 and a partial tick of 0.5, the ratio is 4.5 / 10 = 0.45, giving alpha 0.72 *
            // 0.45 = 0.324. With 10 or more ticks left, alpha stays at 0.72.
            float alpha = 0.72F * Mth.m_14036_((cell.expiry - now - event.getPartialTick()) / FADE_TICKS, 0.0F, 1.0F);
            renderPlantPart(minecraft, pose, consumer, cell.state, pos, camera, color, alpha,
                    cell.placement, cell.face);
            // A lower half of a double-block plant is stored as a single cell, so its upper half
            // is derived here and drawn at the m_7494_ position using the same color and alpha.
            if (needsUpperHalf(cell.state)) {
                BlockState upper = cell.state.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER);
                renderPlantPart(minecraft, pose, consumer, upper, pos.m_7494_(), camera, color, alpha,
                        cell.placement, cell.face);
            }
        }
        // Flushed once after every cell has been queued, drawing all of this frame's quads in one
        // batch.
        COURT_BUFFERS.m_109912_(RENDER_TYPE);
    }

    /**
     * A null level clears the flag so that render stops drawing. Otherwise, the current top
     * matrices are copied into the static fields, because the stack itself keeps changing after
     * this stage.
     */
    private static void captureCleanView(ClientLevel level, PoseStack source) {
        if (level == null) {
            hasCleanView = false;
            cleanViewLevel = null;
            return;
        }

        CLEAN_VIEW_POSE.set(source.m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(source.m_85850_().m_252943_());
        cleanViewLevel = level;
        hasCleanView = true;
    }

    /**
     * A fresh stack is seeded each frame, so the per-cell translations from one frame never
     * accumulate into the next.
     */
    private static PoseStack cleanViewPoseStack() {
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        pose.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return pose;
    }

    /**
     * The random source is reseeded with the state's position seed before every getQuads call.
     * This keeps models that pick random variants consistent across the six face lists and the
     * unculled (null-direction) list. All lists are requested for the RenderType.m_110466_ layer.
     */
    private static List<BakedQuad> collectModelQuads(Minecraft minecraft, BlockState state, BlockPos pos) {
        BakedModel model = minecraft.m_91289_().m_110910_(state);
        ModelData data = model.getModelData(minecraft.f_91073_, pos, state, ModelData.EMPTY);
        RandomSource random = RandomSource.m_216327_();
        long seed = state.m_60726_(pos);
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            random.m_188584_(seed);
            quads.addAll(model.getQuads(state, direction, random, data, RenderType.m_110466_()));
        }
        random.m_188584_(seed);
        quads.addAll(model.getQuads(state, null, random, data, RenderType.m_110466_()));
        return quads;
    }

    private static void renderPlantPart(Minecraft minecraft, PoseStack pose, VertexConsumer consumer, BlockState state,
                                        BlockPos pos, Vec3 camera, float[] color, float alpha, byte placement, byte face) {
        List<BakedQuad> quads = collectModelQuads(minecraft, state, pos);
        ModelBounds bounds = modelBounds(quads);
        boolean doublePlant = state.m_61138_(BlockStateProperties.f_61401_);
        // Double plants get no adjustment. A floor-placed model (placement 0) whose height is at
        // most 0.063 is lifted by 0.002. Every other model is sunk by 0.02. For example, a model
        // spanning y 0.0 to 0.0625 with placement 0 is drawn 0.002 above its block's base.
        float surfaceAdjustment = doublePlant
                ? 0.0F
                : placement == 0 && bounds.height() <= 0.063F ? THIN_SURFACE_LIFT : -SURFACE_INSET;
        // Subtracting the lowest vertex y drops the model's bottom onto the block's base. A model
        // spanning 0.5 to 1.0 moves down by 0.5, and then by the 0.02 inset as well. Double plants
        // keep their own geometry so that the two halves line up.
        float modelFloor = doublePlant ? 0.0F : bounds.floor();

        Vec3 modelOffset = state.m_60824_(minecraft.f_91073_, pos);
        pose.m_85836_();
        // Translates to the block relative to the camera, plus the m_60824_ offset of the state at
        // that position.
        pose.m_85837_(pos.m_123341_() - camera.f_82479_ + modelOffset.f_82479_,
                pos.m_123342_() - camera.f_82480_ + modelOffset.f_82480_ - modelFloor + surfaceAdjustment,
                pos.m_123343_() - camera.f_82481_ + modelOffset.f_82481_);
        // Placement 1 means the model is rotated to face its stored direction byte. Other
        // placement values are drawn unrotated.
        if (placement == 1) {
            rotateClinging(pose, Direction.m_122376_(face));
        }
        renderQuads(pose, consumer, quads, color, alpha);
        pose.m_85849_();
    }

    /**
     * Reads the y coordinate from the second int of each vertex, taking the stride as a quarter of
     * the packed array and assuming four vertices per quad. An empty quad list leaves both bounds
     * infinite, so it reports zero floor and zero height.
     */
    private static ModelBounds modelBounds(List<BakedQuad> quads) {
        float floor = Float.POSITIVE_INFINITY;
        float ceiling = Float.NEGATIVE_INFINITY;
        for (BakedQuad quad : quads) {
            int[] vertices = quad.m_111303_();
            int stride = vertices.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                float y = Float.intBitsToFloat(vertices[vertex * stride + 1]);
                floor = Math.min(floor, y);
                ceiling = Math.max(ceiling, y);
            }
        }
        if (!Float.isFinite(floor) || !Float.isFinite(ceiling)) {
            return new ModelBounds(0.0F, 0.0F);
        }
        return new ModelBounds(floor, ceiling);
    }

    /**
     * True only for states that have the double-block-half property f_61401_ set to LOWER. An
     * upper-half cell returns false, so it is not drawn twice.
     */
    private static boolean needsUpperHalf(BlockState state) {
        return state.m_61138_(BlockStateProperties.f_61401_)
                && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER;
    }

    private static void renderQuads(PoseStack pose, VertexConsumer consumer, Iterable<BakedQuad> quads, float[] color,
                                    float alpha) {
        for (BakedQuad quad : quads) {
            // Every quad gets the same tint and alpha, with a constant packed light value of
            // 15728880 and the default overlay.
            consumer.putBulkData(pose.m_85850_(), quad, color[0], color[1], color[2], alpha,
                    15728880, OverlayTexture.f_118083_, false);
        }
    }

    /**
     * Phase counts palette steps through the 102-tick cycle. For gameTime 1040 and partialTick
     * 0.5: 1040 mod 102 = 20, and 20.5 / 17 ≈ 1.206, so entries 1 and 2 are blended at about
     * 0.206. floorMod keeps the phase non-negative for negative times. When the phase reaches
     * exactly 6.0 (for example 101 + 1.0), the modulo wraps first back to 0.
     */
    private static float[] spectralColor(long gameTime, float partialTick) {
        long cycleTicks = (long) COLOR_STEP_TICKS * SPECTRAL_PALETTE.length;
        float phase = (Math.floorMod(gameTime, cycleTicks) + partialTick) / COLOR_STEP_TICKS;
        int first = Mth.m_14143_(phase) % SPECTRAL_PALETTE.length;
        int second = (first + 1) % SPECTRAL_PALETTE.length;
        float amount = phase - Mth.m_14143_(phase);
        return new float[]{
                Mth.m_14179_(amount, SPECTRAL_PALETTE[first][0], SPECTRAL_PALETTE[second][0]),
                Mth.m_14179_(amount, SPECTRAL_PALETTE[first][1], SPECTRAL_PALETTE[second][1]),
                Mth.m_14179_(amount, SPECTRAL_PALETTE[first][2], SPECTRAL_PALETTE[second][2])
        };
    }

    /**
     * Rotates about the block center on axis f_252436_: NORTH by 180 degrees, EAST by 90 and WEST
     * by -90. Any other face, SOUTH included, is left unrotated.
     */
    private static void rotateClinging(PoseStack pose, Direction face) {
        pose.m_85837_(0.5, 0.5, 0.5);
        if (face == Direction.NORTH) {
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        } else if (face == Direction.EAST) {
            pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        } else if (face == Direction.WEST) {
            pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
        }
        pose.m_85837_(-0.5, -0.5, -0.5);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Reacts only to levels for which m_5776_ holds. All cells are dropped, since they belong
        // to the level that is going away.
        if (event.getLevel().m_5776_()) {
            CELLS.clear();
            hasCleanView = false;
            cleanViewLevel = null;
        }
    }

    private record Key(UUID castId, long position) {
    }

    /**
     * The expiry is a game tick, compared with the level's m_46467_ value in render.
     */
    private record Cell(BlockState state, long expiry, byte placement, byte face) {
    }

    private record ModelBounds(float floor, float ceiling) {
        private float height() {
            return ceiling - floor;
        }
    }
}
