/*
 * Controller entity for a channeled beam spell. Each tick on the server, it reads the caster's yaw
 * and pitch and clamps the pitch through CelestialAxisGeometry against the pitch at cast start. It
 * then writes both to synced data and moves itself to the solved beam origin; clients only read
 * the synced values. After the windup, applyEffect clips a segment from that origin along the aim,
 * ending at the first block or at the shape's range, and applies the spell components to each
 * valid living entity near it.
 */
package com.belbevan.mia.spell.council;

import com.belbevan.mia.util.MIATargeting;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Channeled beam that follows the caster's constrained aim and, after the windup, applies the
 * boosted spell to everything in the beam every application interval.
 */
public final class CelestialAxisController extends ChanneledSpellEntity {
    /**
     * This is set once, in the caster constructor, and read through getVisualSeed; nothing in this
     * class changes it afterwards.
     */
    private static final EntityDataAccessor<Long> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(CelestialAxisController.class, EntityDataSerializers.f_244073_);
    /**
     * Holds the caster's pitch when the controller was created. This is the fixed reference passed
     * to constrainedPitch on every later update.
     */
    private static final EntityDataAccessor<Float> DATA_CAST_START_PITCH =
            SynchedEntityData.m_135353_(CelestialAxisController.class, EntityDataSerializers.f_135029_);
    // The aim is synced as the yaw and the already constrained pitch.
    private static final EntityDataAccessor<Float> DATA_AIM_YAW =
            SynchedEntityData.m_135353_(CelestialAxisController.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_AIM_PITCH =
            SynchedEntityData.m_135353_(CelestialAxisController.class, EntityDataSerializers.f_135029_);

    /**
     * Constructor without a caster. The synced values keep the defaults defined below until they
     * are written or synced.
     */
    public CelestialAxisController(EntityType<? extends CelestialAxisController> type, Level level) {
        super(type, level);
        // Sets the entity's no-physics flag. Both constructors do this.
        this.f_19794_ = true;
    }

    public CelestialAxisController(EntityType<? extends CelestialAxisController> type, LivingEntity caster,
                                   ISpellDefinition spell, Level level, long visualSeed) {
        super(type, caster, spell, level);
        this.f_19794_ = true;
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed);
        // This is recorded before follow runs, because follow passes it to constrainedPitch on the
        // very first update.
        this.f_19804_.m_135381_(DATA_CAST_START_PITCH, caster.m_146909_());
        // Aim and position are filled at once, so the first synced state is already aimed instead
        // of sitting at the zero defaults.
        follow(caster);
    }

    @Override
    protected void m_8097_() {
        // super runs first so the base channeled entity can define its own synced values. Each
        // accessor here needs a default before any set call.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 0L);
        this.f_19804_.m_135372_(DATA_CAST_START_PITCH, 0F);
        this.f_19804_.m_135372_(DATA_AIM_YAW, 0F);
        this.f_19804_.m_135372_(DATA_AIM_PITCH, 0F);
    }

    @Override
    public void m_8119_() {
        LivingEntity caster = getCaster();
        // Only the server updates the aim, and clients keep the values it syncs. When the caster
        // is gone, the aim and position keep their last values.
        if (caster != null && !this.m_9236_().m_5776_()) follow(caster);
        // The aim is refreshed before the base tick, so anything the base tick does with it sees
        // this tick's values.
        super.m_8119_();
    }

    private void follow(LivingEntity caster) {
        this.f_19804_.m_135381_(DATA_AIM_YAW, caster.m_146908_());
        // The stored pitch is already clamped. It is computed from the current pitch, the
        // controller's age in ticks and the start pitch.
        this.f_19804_.m_135381_(DATA_AIM_PITCH, CelestialAxisGeometry.constrainedPitch(
                caster.m_146909_(), this.f_19797_, getCastStartPitch()));
        // solveAim gets its direction from getAimDirection, which reads the two values just
        // written. So yaw and pitch must be set before the origin is solved.
        this.m_146884_(CelestialAxisGeometry.solveAim(caster, getAimDirection(),
                getShapeAttribute(Attribute.RANGE), 1F).origin());
    }

    @Override protected int getApplicationRate() { return CelestialAxisGeometry.APPLICATION_INTERVAL_TICKS; }

    @Override
    protected void applyEffect(ItemStack stack, SpellRecipe recipe, LivingEntity caster, ServerLevel level) {
        // The renderer's firing stage starts at the same age.
        if (this.f_19797_ < CelestialAxisGeometry.WINDUP_TICKS) return;
        // The segment is recomputed on each application instead of cached, so it follows the
        // current aim and the blocks as they are now.
        BeamSegment beam = beamSegment();
        double radius = CelestialAxisGeometry.BEAM_COLLISION_RADIUS;
        SpellSource source = new SpellSource(caster, caster.m_7655_());
        SpellContext context = new SpellContext(level, recipe);
        // Broad phase: the box spanning both beam ends, grown by the collision radius, gathers the
        // candidates. The caster and dead entities are excluded, and a player caster only reaches
        // what MIATargeting.canAutoTarget allows; other casters skip that check.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(beam.start(), beam.end()).m_82400_(radius),
                e -> e != caster && e.m_6084_()
                        && (!(caster instanceof Player player) || MIATargeting.canAutoTarget(player, e)))) {
            // The box grown by the radius approximates the capsule around the beam.
            AABB box = target.m_20191_().m_82400_(radius);
            // Narrow phase: a target is hit when the beam starts inside its grown box or the
            // segment crosses that box. Example: with a radius of 0.5, a 0.6-wide mob becomes a
            // 1.6-wide box, so a beam passing 0.7 from its centre still hits.
            if (box.m_82390_(beam.start()) || box.m_82371_(beam.start(), beam.end()).isPresent()) {
                // Each target that passes gets exactly one application per call.
                SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
            }
        }
    }

    public Vec3 getAimDirection() {
        // Converts the synced pitch and yaw into a direction, so the server and clients derive the
        // same aim from the same two floats.
        return Vec3.m_82498_(this.f_19804_.m_135370_(DATA_AIM_PITCH), this.f_19804_.m_135370_(DATA_AIM_YAW));
    }

    public float getCastStartPitch() { return this.f_19804_.m_135370_(DATA_CAST_START_PITCH); }
    public long getVisualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }

    public float getShapeAttribute(Attribute attribute) {
        SpellRecipe spell = getSpell();
        // Returns 0 when the spell or its shape is missing, which gives a zero-length beam that
        // ends at its origin.
        return spell == null || spell.getShape() == null ? 0F : spell.getShape().getValue(attribute);
    }

    public BeamSegment beamSegment() {
        // The controller's current position serves as the beam origin.
        return beamSegment(this.m_20182_(), getAimDirection());
    }

    /** The beam runs from the origin along the aim until the first block or the shape's range. */
    public BeamSegment beamSegment(Vec3 origin, Vec3 direction) {
        Vec3 end = origin.m_82549_(CelestialAxisGeometry.safeDirection(direction)
                .m_82490_(getShapeAttribute(Attribute.RANGE)));
        // The clip tests block collision shapes only. Fluids are ignored, so the beam passes
        // through water and lava.
        BlockHitResult hit = this.m_9236_().m_45547_(
                new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A miss keeps the full-range end, and any other hit type ends the beam at the hit point.
        return new BeamSegment(origin, hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_());
    }

    /**
     * These empty overrides turn off the element particles the base channeled entity would spawn.
     */
    @Override protected void spawnParticles() {}
    @Override protected void spawnAirParticles(SpellRecipe recipe) {}
    @Override protected void spawnEarthParticles(SpellRecipe recipe) {}
    @Override protected void spawnFireParticles(SpellRecipe recipe, boolean hellfire, boolean lightning) {}
    @Override protected void spawnWaterParticles(SpellRecipe recipe, boolean frost) {}
    @Override protected void spawnEnderParticles(SpellRecipe recipe, boolean blood) {}
    @Override protected void spawnArcaneParticles(SpellRecipe recipe) {}
    /**
     * Both return false, keeping the controller out of crosshair picking and attacks.
     */
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }

    /**
     * Endpoints of the clipped beam. start is the origin the clip began from.
     */
    public record BeamSegment(Vec3 start, Vec3 end) {}
}
