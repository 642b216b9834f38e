/*
 * A spell projectile flies a curved path from its start toward an endpoint, can chase a moving
 * target, and then resolves what it touched. The server constructor builds the path and its
 * orientation frames, then stores all flight state, plus the caster origin, in one synced tag.
 * m_7350_ copies that tag back into the fields and sets pathReady, and nothing moves until that
 * has happened. On the server, trackTarget can replace the starting quadratic curve with cubic
 * segments. At biteTick, resolveContact and BeastDriveService.applyMaw run, and DISSOLVE_TICKS
 * later the entity is removed. The public getters derive pose from level time relative to
 * launchTick.
 */
package com.belbevan.mia.spell.demon;

import com.mna.api.sound.SFX;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class BeastDriveMawEntity extends Projectile {
    /**
     * Sets the starting pursuitSpeed as path length divided by this value, with a floor of .35.
     */
    public static final int TRAVEL_TICKS = 10;
    /**
     * The entity is removed once level time reaches finishedTick plus this many ticks.
     */
    public static final int DISSOLVE_TICKS = 16;
    /**
     * Pursuit ends without a hit once more than this many ticks have passed since launchTick, and
     * any re-planned segment must also end inside this window.
     */
    private static final int MAX_PURSUIT_TICKS = 45;
    /**
     * Holds every flight field in one compound, including the Caster vector, which is stored
     * nowhere else and is read back by casterOrigin.
     */
    private static final EntityDataAccessor<CompoundTag> FLIGHT = SynchedEntityData.m_135353_(
            BeastDriveMawEntity.class, EntityDataSerializers.f_135042_);

    /**
     * NONE holds until the contact is resolved. LIVING and BLOCK count as impacts, AIR counts only
     * as a bite and as blood, and CANCELLED counts as none of these.
     */
    public enum Contact {
        NONE, LIVING, BLOCK, AIR, CANCELLED;

        public boolean hasImpact() {
            return this == LIVING || this == BLOCK;
        }

        public boolean hasBlood() { return hasBite(); }

        public boolean hasBite() { return hasImpact() || this == AIR; }
    }

    private Contact contact = Contact.NONE;
    /**
     * The frozen pose is captured by finishWithoutHit and returned instead of the path pose once
     * the contact is CANCELLED.
     */
    private boolean physicalBlockHit; private Vec3 frozenRoot = Vec3.f_82478_;
    private Vec3 frozenBodyDirection = new Vec3(0, 0, 1);
    private Vec3 frozenBodyUp = new Vec3(0, 1, 0);
    private final CompoundTag payload = new CompoundTag();
    private final CompoundTag contextMeta = new CompoundTag();
    private final List<ResourceLocation> missingReagents = new ArrayList<>();
    private ItemStackHolder capturedBrew = new ItemStackHolder(ItemStack.f_41583_);
    private InteractionHand hand = InteractionHand.MAIN_HAND;
    private UUID targetId; private BlockPos blockTarget;
    private Direction blockFace = Direction.UP;
    /**
     * Control points of the quadratic curve. In cubic mode, start and endpoint are the ends and
     * handle1/handle2 are the inner points.
     */
    private Vec3 start = Vec3.f_82478_, bend = Vec3.f_82478_, endpoint = Vec3.f_82478_;
    private float radius; private long biteTick;
    private CompoundTag tailSnapshot = new CompoundTag();
    private boolean bitten; private boolean pathReady;
    /**
     * A finishedTick of -1 means the flight has not finished, and isDissolving and dissolveAge
     * test this sign.
     */
    private long launchTick; private long segmentTick; private long finishedTick = -1L;
    /**
     * Starts far in the past, and reformVisibility ignores it while phase is 0.
     */
    private long reformTick = -100L;
    private Vec3 handle1 = Vec3.f_82478_, handle2 = Vec3.f_82478_;
    private Vec3 frameDirection = new Vec3(0, 0, 1), frameUp = new Vec3(0, 1, 0);
    /**
     * lastTarget is the target centre seen on the previous pursuit step, used to measure target
     * speed and detect jumps. The old pose is shown during a reform gap.
     */
    private Vec3 lastTarget = Vec3.f_82478_; private Vec3 oldPoint = Vec3.f_82478_;
    private Vec3 oldDirection = new Vec3(0, 0, 1); private Vec3 oldUp = new Vec3(0, 1, 0);
    /**
     * phase counts reforms, and each target jump advances it by one.
     */
    private boolean cubic; private int phase; private double pursuitSpeed;
    private Vec3 launchRoot = Vec3.f_82478_, launchDirection = new Vec3(0, 0, 1), launchUp = new Vec3(0, 1, 0);
    /**
     * Trail samples for lookup by age, trimmed to the newest 48 entries.
     */
    private final ArrayDeque<TrailSample> history = new ArrayDeque<>();
    public BeastDriveMawEntity(EntityType<? extends BeastDriveMawEntity> type, Level level) { super(type, level); f_19794_ = true;
    m_20242_(true);
    }

    public BeastDriveMawEntity(EntityType<? extends BeastDriveMawEntity> type, ServerLevel level,
                               LivingEntity owner, CompoundTag payload, CompoundTag contextMeta, List<ResourceLocation> missingReagents,
                               ItemStack capturedBrew, InteractionHand hand, UUID targetId, BlockPos blockTarget, Direction blockFace, boolean physicalBlockHit,
                               Vec3 start, Vec3 bend, Vec3 endpoint, float radius, long biteTick, CompoundTag tailSnapshot) {
        this(type, level); m_5602_(owner); this.payload.m_128391_(payload.m_6426_()); this.contextMeta.m_128391_(contextMeta.m_6426_());
        this.missingReagents.addAll(missingReagents); this.capturedBrew = new ItemStackHolder(capturedBrew.m_41777_()); this.hand = hand;
        this.targetId = targetId; this.blockTarget = blockTarget; this.physicalBlockHit = physicalBlockHit; this.blockFace = blockFace == null ? Direction.UP : blockFace;
        this.start = start; this.bend = bend; this.endpoint = endpoint; this.radius = radius; this.biteTick = biteTick;
        this.tailSnapshot = tailSnapshot.m_6426_();
        launchTick = level.m_46467_(); segmentTick = launchTick;
        // Example: a 12-block path gives 1.2 blocks per tick, while a 2-block path gives .2, which
        // is raised to .35.
        pursuitSpeed = Math.max(.35D, start.m_82554_(endpoint) / TRAVEL_TICKS);
        lastTarget = endpoint;
        // The first frame takes the curve tangent at t=0, and its up vector is built from the bend
        // and a plane up derived from the owner's look vector crossed with world up.
        this.frameDirection = BeastDriveMawMotion.tangent(start, bend, endpoint, 0D);
        this.frameUp = BeastDriveMawMotion.transportUp(
                frameDirection, frameDirection,
                BeastDriveMawMotion.normalized(bend, BeastDriveMawMotion.planeUp(frameDirection,
                        owner.m_20154_().m_82537_(new Vec3(0, 1, 0)))));
        this.launchRoot = start;
        Vec3 launch = BeastDriveMawMotion.tangent(start, bend, endpoint, 0D);
        this.launchDirection = BeastDriveMawMotion.bodyDirection(launch,
                BeastDriveMawMotion.transportUp(frameDirection, launch, frameUp), 0F);
        this.launchUp = BeastDriveMawMotion.transportUp(frameDirection, launchDirection, frameUp);
        // Publishes first so the Caster vector is in the tag, then places the entity at the
        // zero-progress root and aims it along the initial frame.
        publishFlight(owner.m_146892_());
        m_146884_(visualRoot(0F));
        updateFlightRotation(frameDirection);
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    /**
     * Writes every path field into a new tag and sets it on FLIGHT. Any change to path fields must
     * be followed by this call for the synced copy to match. Contact is stored by ordinal, so
     * reordering the enum changes its meaning.
     */
    private void publishFlight(Vec3 caster) {
        CompoundTag tag = new CompoundTag();
        putVector(tag, "Start", start); putVector(tag, "Bend", bend);
        putVector(tag, "End", endpoint); putVector(tag, "Caster", caster);
        putVector(tag, "Handle1", handle1); putVector(tag, "Handle2", handle2);
        putVector(tag, "FrameDirection", frameDirection); putVector(tag, "FrameUp", frameUp);
        putVector(tag, "OldPoint", oldPoint); putVector(tag, "OldDirection", oldDirection);
        putVector(tag, "OldUp", oldUp); putVector(tag, "LaunchRoot", launchRoot);
        putVector(tag, "LaunchDirection", launchDirection);
        putVector(tag, "LaunchUp", launchUp); tag.m_128356_("BiteTick", biteTick);
        tag.m_128356_("LaunchTick", launchTick); tag.m_128356_("SegmentTick", segmentTick);
        tag.m_128356_("FinishedTick", finishedTick); tag.m_128356_("ReformTick", reformTick);
        tag.m_128379_("Cubic", cubic); tag.m_128405_("Phase", phase);
        tag.m_128405_("Contact", contact.ordinal());
        putVector(tag, "FrozenRoot", frozenRoot);
        putVector(tag, "FrozenBodyDirection", frozenBodyDirection);
        putVector(tag, "FrozenBodyUp", frozenBodyUp);
        f_19804_.m_135381_(FLIGHT, tag);
    }

    /**
     * Registers an empty tag, which m_7350_ skips because it has no BiteTick key.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(FLIGHT, new CompoundTag()); }
    @Override public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (FLIGHT.equals(accessor)) {
            CompoundTag tag = f_19804_.m_135370_(FLIGHT);
            // Ignores the empty default tag, so pathReady stays false until real flight data
            // arrives.
            if (!tag.m_128441_("BiteTick")) return;
            start = getVector(tag, "Start"); bend = getVector(tag, "Bend"); endpoint = getVector(tag, "End");
            biteTick = tag.m_128454_("BiteTick"); launchTick = tag.m_128454_("LaunchTick");
            segmentTick = tag.m_128454_("SegmentTick"); finishedTick = tag.m_128454_("FinishedTick");
            reformTick = tag.m_128454_("ReformTick"); handle1 = getVector(tag, "Handle1"); handle2 = getVector(tag, "Handle2");
            frameDirection = getVector(tag, "FrameDirection"); frameUp = getVector(tag, "FrameUp");
            oldPoint = getVector(tag, "OldPoint"); oldDirection = getVector(tag, "OldDirection");
            oldUp = getVector(tag, "OldUp"); launchRoot = getVector(tag, "LaunchRoot");
            launchDirection = getVector(tag, "LaunchDirection"); launchUp = getVector(tag, "LaunchUp");
            cubic = tag.m_128471_("Cubic"); phase = tag.m_128451_("Phase");
            // The stored ordinal is clamped to the enum range before indexing.
            contact = Contact.values()[Mth.m_14045_(tag.m_128451_("Contact"), 0, Contact.values().length - 1)];
            frozenRoot = getVector(tag, "FrozenRoot");
            frozenBodyDirection = getVector(tag, "FrozenBodyDirection");
            frozenBodyUp = getVector(tag, "FrozenBodyUp");
            pathReady = true;
        }
    }

    /**
     * The server plays the cast sounds at entity ages 1 and 2. Movement, trail sampling and biting
     * only start once pathReady is set.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (f_19797_ == 1 && !m_9236_().m_5776_()) m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SFX.Spell.Cast.BLOOD, SoundSource.PLAYERS, 1F, 1F);
        if (f_19797_ == 2 && !m_9236_().m_5776_()) m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_215772_, SoundSource.PLAYERS, .45F, .85F);
        if (!pathReady) return;
        long age = m_9236_().m_46467_();
        // Only the server re-plans pursuit, and only before the bite.
        if (!m_9236_().m_5776_() && !bitten) trackTarget(age);
        float flight = flightProgress(visualAge(0F)); Vec3 root = visualRoot(flight);
        // Velocity is set to the gap between the desired root and the current position, then the
        // position is set to the root directly.
        Vec3 requestedMovement = root.m_82546_(m_20182_()); m_20256_(requestedMovement);
        updateFlightRotation(bodyDirection(flight)); m_146884_(root);
        // During a reform gap the sample still shows the old segment, so it is tagged with the
        // previous phase, which stops trail from blending across a reform.
        history.addLast(new TrailSample(visualAge(0F), root, bodyDirection(flight),
                bodyUp(flight), age < segmentTick && phase > 0 ? phase - 1 : phase)); while (history.size() > 48) history.removeFirst();
        // At biteTick, contact is resolved, the spell is applied, and the tag is republished so
        // the contact and finishedTick reach the synced copy.
        if (!m_9236_().m_5776_() && !bitten && age >= biteTick) {
            bitten = true; finishedTick = age;
            contact = resolveContact((ServerLevel) m_9236_());
            BeastDriveService.applyMaw((ServerLevel) m_9236_(), this);
            publishFlight(casterOrigin());
            if (didHit()) m_9236_().m_6263_(null, endpoint.f_82479_, endpoint.f_82480_, endpoint.f_82481_,
                    SFX.Spell.Impact.Single.BLOOD, SoundSource.PLAYERS, 1F, 1F);
        }
        if (!m_9236_().m_5776_() && finishedTick >= 0L && age >= finishedTick + DISSOLVE_TICKS) m_146870_();
    }

    /**
     * Ends the flight without a hit if the caster is gone, dead or in another level, if a target
     * id is set but no longer names a live living entity, or if the pursuit window has passed. It
     * does nothing further when there is no target or during a reform gap.
     */
    private void trackTarget(long age) {
        Entity caster = m_19749_(); Entity target = targetId == null ? null : ((ServerLevel) m_9236_()).m_8791_(targetId);
        if (caster == null || !caster.m_6084_() || caster.m_9236_() != m_9236_() || targetId != null && (!(target instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_())) { finishWithoutHit(age); return; }
        if (age - launchTick > MAX_PURSUIT_TICKS) { finishWithoutHit(age); return; }
        if (target == null || age < segmentTick) return;
        // 16384 is 128 squared, so a target more than 128 blocks from the caster origin ends the
        // pursuit.
        Vec3 observed = target.m_20191_().m_82399_(); if (observed.m_82557_(casterOrigin()) > 16384.0D) { finishWithoutHit(age); return; }
        Vec3 currentRoot = pointAt(age); Vec3 currentVelocity = velocityAt(age);
        // If the bite is due and the current root is inside the target box grown by .35, the
        // endpoint snaps to the target centre without re-planning.
        if (age >= biteTick && target.m_20191_().m_82400_(.35D).m_82390_(currentRoot)) { endpoint = observed; publishFlight(casterOrigin()); return; }
        Vec3 measuredVelocity = BeastDriveMawMotion.normalized(currentVelocity, frameDirection);
        Vec3 oldUpAtSwitch = BeastDriveMawMotion.transportUp(frameDirection, measuredVelocity, frameUp);
        // 16 is 4 squared, so a target that moved more than 4 blocks since the last step counts as
        // a jump.
        boolean teleport = observed.m_82557_(lastTarget) > 16.0D;
        // Speed only ratchets up. Example: a target moving 1 block per step gives 1*1.25+.25 =
        // 1.5, and the result is capped at 4.
        if (!teleport) pursuitSpeed = Math.max(pursuitSpeed, Math.min(4.0D, observed.m_82554_(lastTarget) * 1.25D + 0.25D));
        // Skips re-planning when the target is within .02 blocks of the endpoint, since .0004 is
        // .02 squared.
        lastTarget = observed; if (!teleport && observed.m_82557_(endpoint) < .0004D) return;
        // The target jumped away: collapse the maw where it is and reform it just short of the new position.
        if (teleport) {
            oldPoint = currentRoot; oldDirection = measuredVelocity; oldUp = oldUpAtSwitch; reformTick = age + 2L; phase++;
            // The new heading is kept within 30 degrees of the caster-to-target line. The maw
            // restarts 1.6 blocks short of the target, at no more than .4 blocks per tick.
            measuredVelocity = BeastDriveMawMotion.withinCone(observed.m_82546_(currentRoot), observed.m_82546_(casterOrigin()), Math.toRadians(30.0D));
            oldUpAtSwitch = BeastDriveMawMotion.transportUp(frameDirection, measuredVelocity, frameUp); currentRoot = observed.m_82546_(measuredVelocity.m_82490_(1.6D));
            currentVelocity = measuredVelocity.m_82490_(Math.min(pursuitSpeed, 0.4D));
        }
        long startTick = teleport ? reformTick : age;
        // A jump gets a 4-tick segment, otherwise the segment uses the remaining ticks to
        // biteTick. Either way it is lengthened to ceil(distance / (speed*1.6)). Example: 6 blocks
        // at speed 1.25 needs ceil(6/2) = 3 ticks.
        int duration = teleport ? 4 : Math.max(1, (int) (biteTick - startTick));
        int requiredDuration = (int) Math.ceil(currentRoot.m_82554_(observed) / (pursuitSpeed * 1.6D));
        duration = Math.max(duration, requiredDuration);
        // A segment that cannot finish inside the pursuit window ends the flight instead.
        if (startTick + duration > launchTick + MAX_PURSUIT_TICKS) {
            finishWithoutHit(age);
            return;
        }
        Vec3 arrivalTangent = BeastDriveMawMotion.normalized(observed.m_82546_(casterOrigin()), measuredVelocity);
        Vec3 arrivalUp = BeastDriveMawMotion.transportUp(measuredVelocity, arrivalTangent, oldUpAtSwitch);
        Vec3 approachVelocity = BeastDriveMawMotion.arrivalDirection(arrivalTangent, arrivalUp);
        // handle1 lies a third of the duration ahead along the current velocity, so the cubic
        // leaves with that velocity. handle2 lies back from the target along the approach
        // direction by the mean speed (at least .05) times duration/3. Example: 6 blocks over 3
        // ticks puts it 2 blocks back.
        start = currentRoot; handle1 = currentRoot.m_82549_(currentVelocity.m_82490_(duration / 3D));
        handle2 = observed.m_82546_(approachVelocity.m_82490_(Math.max(.05D, currentRoot.m_82554_(observed) / duration) * duration / 3D));
        endpoint = observed; segmentTick = startTick; biteTick = startTick + duration; frameDirection = measuredVelocity; frameUp = oldUpAtSwitch; cubic = true;
        publishFlight(casterOrigin());
    }

    /**
     * Freezes the visible pose, marks the flight CANCELLED, and collapses the path to the current
     * point so that pointAt stays fixed. It also sets bitten and finishedTick, which stops
     * tracking and contact resolution and starts the dissolve.
     */
    private void finishWithoutHit(long age) {
        float flight = flightProgress(visualAge(0F)); frozenRoot = visualRoot(flight);
        frozenBodyDirection = bodyDirection(flight); frozenBodyUp = bodyUp(flight);
        contact = Contact.CANCELLED; Vec3 position = pointAt(age);
        Vec3 direction = BeastDriveMawMotion.normalized(velocityAt(age), frameDirection);
        frameUp = BeastDriveMawMotion.transportUp(frameDirection, direction, frameUp);
        frameDirection = direction; endpoint = position; start = position; bend = Vec3.f_82478_; cubic = false; bitten = true; segmentTick = age;
        biteTick = age; finishedTick = age; publishFlight(casterOrigin());
    }

    /**
     * Example: segmentTick 100, biteTick 104 and age 102 give .5. The divisor is at least 1, and
     * the result is clamped to 0..1.
     */
    private double segmentProgress(double age) { return Mth.m_14008_((age - segmentTick) / Math.max(1, biteTick - segmentTick), 0D, 1D); }
    /**
     * During a reform gap the maw holds at the point where it collapsed.
     */
    private Vec3 pointAt(double age) { if (age < segmentTick && phase > 0) return oldPoint;
    double t = segmentProgress(age); return cubic ? BeastDriveMawMotion.cubic(start, handle1, handle2, endpoint, t) : BeastDriveMawMotion.point(start, bend, endpoint, t); }
    /**
     * Duration is passed in ticks, so the curve derivative comes out in blocks per tick.
     */
    private Vec3 velocityAt(double age) { double t = segmentProgress(age); double duration = Math.max(1L, biteTick - segmentTick);
    return cubic ? BeastDriveMawMotion.cubicVelocity(start, handle1, handle2, endpoint, t, duration) : BeastDriveMawMotion.velocity(start, bend, endpoint, t, duration); }

    public boolean hasFlightPath() { return pathReady; }

    public Contact contact() { return contact; }

    public boolean didHit() { return contact.hasImpact(); }

    public boolean didBite() { return contact.hasBite(); }

    public boolean hasBloodImpact() { return contact.hasBlood(); }

    /**
     * LIVING is checked first, using the target box grown by .35 around the endpoint. BLOCK
     * requires a physical hit on a block whose collision shape is not empty. Anything else is AIR,
     * so this method never returns NONE or CANCELLED.
     */
    private Contact resolveContact(ServerLevel level) {
        Entity entity = targetId == null ? null : level.m_8791_(targetId);
        if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()
                && living.m_20191_().m_82400_(.35D).m_82390_(endpoint)) return Contact.LIVING;
        if (physicalBlockHit && blockTarget != null
                && !level.m_8055_(blockTarget).m_60812_(level, blockTarget).m_83281_()) return Contact.BLOCK;
        return Contact.AIR;
    }
    public Vec3 endpoint() { return endpoint; }
    public Vec3 casterOrigin() { return getVector(f_19804_.m_135370_(FLIGHT), "Caster"); }
    public Vec3 launchRoot() { return launchRoot; }
    public Vec3 launchDirection() { return launchDirection; }
    public Vec3 launchUp() { return launchUp; }
    /**
     * Caps an age at the current launch-to-bite span.
     */
    public float travelAge(float age) { return Math.min(age, biteTick - launchTick); }
    /**
     * Ticks since launch, plus the partial tick for smooth rendering.
     */
    public float visualAge(float partialTick) { return m_9236_().m_46467_() - launchTick + partialTick; }
    /**
     * Example: a 10-tick flight at age 5 gives .5. The span is at least 1 tick.
     */
    public float flightProgress(float age) { return Mth.m_14036_(age / Math.max(1L, biteTick - launchTick), 0F, 1F); }
    /**
     * Ramps from 0 to 1 over the first 10 ticks of age.
     */
    public float bodyProgress(float age) { return Mth.m_14036_(age / 10F, 0F, 1F); }
    /**
     * Ticks elapsed since the flight finished, or 0 while it is still flying.
     */
    public float dissolveAge(float age) { return finishedTick < 0L ? 0F : Math.max(0F, age - (finishedTick - launchTick)); }
    public boolean isDissolving() { return finishedTick >= 0L; }
    /**
     * Progress is mapped back to absolute level time through timeFor, so it follows whichever
     * segment is active at that time.
     */
    public Vec3 flightDirection(float progress) { if (timeFor(progress) < segmentTick && phase > 0) return oldDirection; return BeastDriveMawMotion.normalized(velocityAt(timeFor(progress)), frameDirection); }
    public Vec3 flightUp(float progress) { if (timeFor(progress) < segmentTick && phase > 0) return oldUp; return BeastDriveMawMotion.transportUp(frameDirection, flightDirection(progress), frameUp); }
    public Vec3 bodyDirection(float progress) { if (contact == Contact.CANCELLED) return frozenBodyDirection; return flightDirection(progress); }
    public Vec3 bodyUp(float progress) { if (contact == Contact.CANCELLED) return frozenBodyUp; return flightUp(progress); }
    /**
     * Converts 0..1 progress into ticks after launch.
     */
    public float flightAge(float progress) { return progress * Math.max(1L, biteTick - launchTick); }
    private double timeFor(float progress) { return launchTick + flightAge(progress); }
    /**
     * Returns 1 when no reform has happened. Before reformTick it falls to 0 over 2 ticks (local
     * -1 gives .5), and after it rises back to 1 over 1.5 ticks (local .75 gives .5).
     */
    public float reformVisibility(float age) { if (phase == 0) return 1F; float local = age - (reformTick - launchTick);
    return local < 0F ? Mth.m_14036_(-local / 2F, 0F, 1F) :
            Mth.m_14036_(local / 1.5F, 0F, 1F); }
    /**
     * Pulls the root back along the body direction by 1.5 times the motion scale times emergence.
     * Emergence smoothsteps over the first .6 of body progress, so local .3 gives .5.
     */
    public Vec3 visualRoot(float progress) { if (contact == Contact.CANCELLED) return frozenRoot;
        float local = bodyProgress((float) (timeFor(progress) - launchTick)); float emergence = Mth.m_14036_(local / .6F, 0F, 1F);
        emergence = emergence * emergence * (3F - 2F * emergence); return pointAt(timeFor(progress)).m_82546_(bodyDirection(progress).m_82490_(1.5F * BeastDriveMawMotion.scale(local) * emergence)); }
    /**
     * Finds the first sample at or after the age and blends it with the one before when both share
     * a phase, otherwise returning the sample as is. If every sample is older it returns the
     * newest, and with no samples it computes the pose live.
     */
    public TrailSample trail(float age) {
        TrailSample before = null; for (TrailSample sample : history) { if (sample.age >= age) { if (before != null && before.phase == sample.phase) { double t = Mth.m_14036_((age - before.age) / Math.max(.001F, sample.age - before.age), 0F, 1F);
        return new TrailSample(age, before.root.m_165921_(sample.root, t), BeastDriveMawMotion.normalized(before.direction.m_165921_(sample.direction, t), sample.direction), BeastDriveMawMotion.normalized(before.up.m_165921_(sample.up, t), sample.up), sample.phase); } return sample; } before = sample; }
        if (before != null) return before;
        float current = flightProgress(age); return new TrailSample(age, visualRoot(current), bodyDirection(current), bodyUp(current), phase); }

    public record TrailSample(float age, Vec3 root, Vec3 direction, Vec3 up, int phase) {}

    /**
     * Each vector is stored as three doubles under the key with X, Y and Z suffixes.
     */
    private static void putVector(CompoundTag tag, String key, Vec3 value) { tag.m_128347_(key + "X", value.f_82479_); tag.m_128347_(key + "Y", value.f_82480_); tag.m_128347_(key + "Z", value.f_82481_); }
    private static Vec3 getVector(CompoundTag tag, String key) { return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z")); }

    /**
     * Near-zero directions keep the current rotation. The yaw comes from atan2(z, x) in degrees
     * minus 90, and the pitch is the negated elevation angle. 57.2957... is degrees per radian.
     */
    private void updateFlightRotation(Vec3 direction) {
        if (direction.m_82556_() < 1.0E-8D) return;
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        m_146922_((float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90F);
        m_146926_((float) -(Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875D));
    }

    /**
     * Returns null when the payload does not give a valid recipe.
     */
    public SpellRecipe recipe() { SpellRecipe recipe = SpellRecipe.fromNBT(payload.m_6426_()); return recipe == null || !recipe.isValid() ? null : recipe; }
    public CompoundTag contextMeta() { return contextMeta.m_6426_(); }
    public List<ResourceLocation> missingReagents() { return List.copyOf(missingReagents); }
    public ItemStack capturedBrew() { return capturedBrew.stack().m_41777_(); }
    public InteractionHand hand() { return hand; }
    public UUID targetId() { return targetId; }
    public BlockPos blockTarget() { return blockTarget; }
    public Direction blockFace() { return blockFace; }
    public float radius() { return radius; }
    public CompoundTag tailSnapshot() { return tailSnapshot.m_6426_(); }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * Uses the Forge spawning packet for this entity.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    /**
     * Writes the spell payload and the start, bend and end points.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Spell", payload.m_6426_()); tag.m_128347_("StartX", start.f_82479_); tag.m_128347_("StartY", start.f_82480_);
        tag.m_128347_("StartZ", start.f_82481_); putVector(tag, "Bend", bend); tag.m_128347_("EndX", endpoint.f_82479_);
        tag.m_128347_("EndY", endpoint.f_82480_); tag.m_128347_("EndZ", endpoint.f_82481_);
    }

    /**
     * Restores the spell payload from the Spell entry.
     */
    @Override protected void m_7378_(CompoundTag tag) { payload.m_128391_(tag.m_128469_("Spell")); }
    private record ItemStackHolder(ItemStack stack) {}
}
