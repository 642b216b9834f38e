/*
 * Draws the beast drive maw as seven baked parts, all written into the single BODY buffer. The
 * entity pass itself emits nothing; the static renderBody does the work in two modes: emissive
 * false draws the neck, skull and both jaws, and emissive true draws the three glow overlays.
 * renderBody derives progress, visibility and jaw angles from the entity, places and orients the
 * whole head, and passes each part to part, which swings the jaws about a shared hinge. Only the
 * non-emissive mode triggers diagnoseTextures, which logs every part once per loaded model set.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.demon.BeastDriveMawEntity;
import com.belbevan.mia.spell.demon.BeastDriveMawMotion;
import com.mna.tools.render.ModelUtils;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class BeastDriveMawRenderer extends EntityRenderer<BeastDriveMawEntity> {
	public static final ResourceLocation UPPER_MODEL = model("upper");
	public static final ResourceLocation LOWER_MODEL = model("lower");
	private static final ResourceLocation SKULL = model("skull");
	private static final ResourceLocation NECK = model("neck");
	private static final ResourceLocation SKULL_GLOW = model("skull_glow");
	private static final ResourceLocation UPPER_GLOW = model("upper_glow");
	private static final ResourceLocation LOWER_GLOW = model("lower_glow");
	/**
	 * Lists only the five parts that have no public constant; diagnoseTextures adds UPPER_MODEL
	 * and LOWER_MODEL back so that all seven get checked.
	 */
	public static final List<ResourceLocation> EXTRA_MODELS =
		List.of(SKULL, NECK, SKULL_GLOW, UPPER_GLOW, LOWER_GLOW);

	/**
	 * One buffer serves every part, glow overlays included, and it is built on the same texture
	 * that m_5478_ returns.
	 */
	public static final RenderType BODY = RenderType.m_110473_(InventoryMenu.f_39692_);
	/**
	 * Holds the last SKULL_GLOW model instance that was diagnosed; a different instance from the
	 * model manager means the models were rebaked, so the check runs again.
	 */
	private static BakedModel diagnosedEyeModel;

	public BeastDriveMawRenderer(EntityRendererProvider.Context context) {
		super(context);
		// No shadow under the maw.
		this.f_114477_ = 0f;
	}

	/**
	 * The entity pass emits no geometry; the maw appears only where renderBody is called.
	 */
	@Override
	public void m_7392_(BeastDriveMawEntity entity, float yaw, float partialTick,
		PoseStack pose, MultiBufferSource buffers, int light) {
	}

	public static void renderBody(BeastDriveMawEntity entity, float age, PoseStack pose,
		MultiBufferSource buffers, int light, boolean emissive) {
		// Only the base pass runs the diagnosis, so the glow pass never repeats it.
		if (!emissive) diagnoseTextures();
		float progress = entity.flightProgress(age);
		float after = entity.dissolveAge(age);
		// formed ramps in over the first 1.5 units of age: at age 0.75, smooth(0.5) gives 0.5, and
		// reformVisibility then scales that further.
		float formed = smooth(age / 1.5f)
			* entity.reformVisibility(age);
		float upper = BeastDriveMawMotion.upperJawAngle(progress);
		float lower = BeastDriveMawMotion.lowerJawAngle(progress);
		Vec3 root = entity.visualRoot(progress);
		// Scale follows body progress, which is kept apart from the flight progress that drives
		// the jaws, the root and the orientation.
		float scale = BeastDriveMawMotion.scale(entity.bodyProgress(age));

		pose.m_85836_();
		pose.m_85837_(root.f_82479_, root.f_82480_, root.f_82481_);
		// The two-vector overload is used here, so the head rolls with bodyUp instead of staying
		// level.
		pose.m_252781_(orientation(entity.bodyDirection(progress), entity.bodyUp(progress)));
		pose.m_85841_(scale, scale, scale);
		VertexConsumer consumer = buffers.m_6299_(BODY);
		if (emissive) {
			// Glow parts take a fixed light value instead of the incoming light and fade later
			// than the base parts; with after at 8.5, fade(after, 6f, 11f) = 1 - smooth(0.5) =
			// 0.5.
			part(SKULL_GLOW, 0f, consumer, pose, 15728880,
				formed * fade(after, 6f, 11f));
			// The upper angle is negated while the lower one is used as given, so equal angles
			// swing the two jaws in opposite directions.
			part(UPPER_GLOW, -upper, consumer, pose, 15728880,
				formed * fade(after, 6f, 12f));
			part(LOWER_GLOW, lower, consumer, pose, 15728880,
				formed * fade(after, 6f, 12f));
		} else {
			part(NECK, 0f, consumer, pose, light, formed * fade(after, 3f, 10f));
			// The skull starts fading earliest, at after 2, and is gone by 9, one unit before the
			// neck and jaws.
			part(SKULL, 0f, consumer, pose, light, formed * fade(after, 2f, 9f));
			part(UPPER_MODEL, -upper, consumer, pose, light, formed * fade(after, 3f, 10f));
			part(LOWER_MODEL, lower, consumer, pose, light, formed * fade(after, 3f, 10f));
		}
		pose.m_85849_();
	}

	// Logs every baked part once per loaded model set and warns about missing models or textures.
	private static void diagnoseTextures() {
		var mc = Minecraft.m_91087_();
		var eyes = mc.m_91304_().getModel(SKULL_GLOW);
		// This is an identity check: the same object means the current model set has already been
		// checked.
		if (eyes == diagnosedEyeModel) return;
		diagnosedEyeModel = eyes;
		var parts = new ArrayList<>(EXTRA_MODELS);
		parts.add(UPPER_MODEL);
		parts.add(LOWER_MODEL);
		for (var part : parts) {
			var model = mc.m_91304_().getModel(part);
			// A null state and side with a fixed seed give the same quad list on every check.
			var quads = model.m_213637_(null, null,
				RandomSource.m_216335_(31));
			var sprites = quads.stream()
				.map(q -> q.m_173410_().m_245424_().m_246162_()).distinct().toList();
			MnAIntegratedAdventures.LOGGER.debug(
				"BD maw baked model: part={} quads={} sprites={}", part, quads.size(), sprites);
			// A warning fires when the part resolved to the manager's m_119409_ model, has no
			// quads, or uses a sprite named missingno; the debug line above is logged for every
			// part regardless.
			if (model == mc.m_91304_().m_119409_() || quads.isEmpty()
				|| sprites.stream().anyMatch(sprite -> sprite.m_135815_().equals("missingno"))) {
				MnAIntegratedAdventures.LOGGER.warn("BD maw missing model/texture: part={} sprites={}",
					part, sprites);
			}
		}
	}

	private static void part(ResourceLocation model, float angle, VertexConsumer consumer,
		PoseStack pose, int light, float alpha) {
		// Fully faded parts return before any pose change, so nothing is drawn for them.
		if (alpha <= 0f) return;
		pose.m_85836_();
		// HEAD_HINGE is divided by 16. The offset to the hinge, then the rotation, then the
		// opposite offset make the part turn about the hinge rather than about the model origin.
		Vec3 hinge = BeastDriveMawMotion.HEAD_HINGE.m_82490_(1d / 16d);
		pose.m_85837_(hinge.f_82479_, hinge.f_82480_, hinge.f_82481_);
		pose.m_252781_(Axis.f_252529_.m_252977_(angle));
		pose.m_85837_(-hinge.f_82479_, -hinge.f_82480_, -hinge.f_82481_);
		// Glow models keep full tint; the others are darkened to 0.6 in every channel.
		float tone = model.m_135815_().endsWith("_glow") ? 1f : 0.6f;
		ModelUtils.renderEntityModel(consumer, Minecraft.m_91087_().f_91073_,
			model, pose, light, OverlayTexture.f_118083_, new float[] { tone, tone, tone }, alpha);
		pose.m_85849_();
	}

	public static Quaternionf orientation(Vec3 forward) {
		// Yaw comes from the x and z components, then pitch from y. y is bounded to [-1, 1] first,
		// so rounding in a near-vertical vector cannot make asin return NaN.
		return new Quaternionf()
			.rotateY((float) Mth.m_14136_(forward.f_82479_, forward.f_82481_))
			.rotateX((float) -Math.asin(Mth.m_14008_(forward.f_82480_, -1, 1)));
	}

	public static Quaternionf orientation(Vec3 forward, Vec3 up) {
		Vec3 right = BeastDriveMawMotion.normalized(
			up.m_82537_(forward), new Vec3(1, 0, 0));
		// up need not be perpendicular to forward, because correctedUp is rebuilt from forward and
		// right, which leaves the three axes mutually perpendicular.
		Vec3 correctedUp = forward.m_82537_(right).m_82541_();
		// JOML's nine-float Matrix3f constructor fills columns, so local x maps to right, y to
		// correctedUp and z to forward. forward is not normalized here, so callers must pass a
		// unit vector for setFromNormalized to give a true rotation.
		return new Quaternionf().setFromNormalized(new Matrix3f(
			(float) right.f_82479_, (float) right.f_82480_, (float) right.f_82481_,
			(float) correctedUp.f_82479_, (float) correctedUp.f_82480_, (float) correctedUp.f_82481_,
			(float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_));
	}

	public static float smooth(float value) {
		value = Mth.m_14036_(value, 0f, 1f);
		// This is a clamped smoothstep: it gives 0 below the range and 1 above it, and 0.25 maps
		// to 0.0625 * 2.5 = 0.15625.
		return value * value * (3f - 2f * value);
	}

	public static float fade(float age, float start, float end) {
		// The result runs from 1 at age <= start down to 0 at age >= end; start and end must
		// differ, or the division is by zero.
		return 1f - smooth((age - start) / (end - start));
	}

	private static ResourceLocation model(String part) {
		// Every part id shares this prefix, so SKULL resolves to obj/entity/beast_drive_maw_skull.
		return MnAIntegratedAdventures.id("obj/entity/beast_drive_maw_" + part);
	}

	@Override
	public ResourceLocation m_5478_(BeastDriveMawEntity entity) {
		return InventoryMenu.f_39692_;
	}
}
