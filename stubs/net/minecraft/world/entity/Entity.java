// Stand-in for Minecraft's Entity (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.fluids.FluidType;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    public double f_19790_, f_19791_, f_19792_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    public float f_19789_;
    public boolean f_19794_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19864_;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int ticksFrozen;
    @Nullable private RemovalReason removalReason;
    @Nullable private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.dimensions();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
    }

    // --- identity, level ---
    public EntityType<?> m_6095_() { return type; }

    public int m_19879_() { return id; }

    public UUID m_20148_() { return uuid; }

    public Level m_9236_() { return level; }

    public void m_284535_(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer m_20194_() { return level instanceof ServerLevel server ? server.m_7654_() : null; }

    public RandomSource m_217043_() { return f_19796_; }

    public DamageSources m_269291_() { return level.m_269111_(); }

    public Component m_7755_() { return type.m_20676_(); }

    public Component m_5446_() { return m_7755_(); }

    public void m_213846_(Component message) {
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // --- synched data and saving, overridden by entities ---
    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /**
     * The tag layout differs from the game's, which writes "Pos" and "Rotation" lists plus motion,
     * fire, air and other state; here only single X/Y/Z and YRot/XRot values are written.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128347_("X", m_20185_());
        tag.m_128347_("Y", m_20186_());
        tag.m_128347_("Z", m_20189_());
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    public void m_7822_(byte id) {
    }

    // --- ticking, removal ---
    public void m_8119_() {
        // Only the previous position and rotation are recorded, and fire counts down by one a
        // tick; unlike the game's tick, burning deals no damage and fluids, freezing and portals
        // are not handled.
        f_19790_ = f_19854_ = m_20185_();
        f_19791_ = f_19855_ = m_20186_();
        f_19792_ = f_19856_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_8127_();
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    public boolean m_213877_() { return removalReason != null; }

    public boolean m_6084_() { return !m_213877_(); }

    /**
     * Any removal reason blocks saving here, even unloading to a chunk, which the game still
     * saves. The game also refuses to save a vehicle carrying exactly one player.
     */
    public boolean m_142391_() { return removalReason == null && vehicle == null; }

    // --- position, rotation, motion, box ---
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = dimensions.m_20393_(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = this.yRot;
        f_19860_ = this.xRot;
        m_6034_(x, y, z);
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public Vec3 m_20182_() { return position; }

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }

    public float m_20192_() { return dimensions.f_20378_ * 0.85F; }

    public double m_20188_() { return position.f_82480_ + m_20192_(); }

    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    public Vec3 m_20299_(float partialTick) {
        return new Vec3(f_19790_ + (m_20185_() - f_19790_) * partialTick,
                f_19791_ + (m_20186_() - f_19791_) * partialTick + m_20192_(),
                f_19792_ + (m_20189_() - f_19792_) * partialTick);
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot % 360.0F; }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 m_20154_() { return m_20171_(xRot, yRot); }

    public Vec3 m_20252_(float partialTick) {
        float x = partialTick == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTick;
        float y = partialTick == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partialTick;
        return m_20171_(x, y);
    }

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { deltaMovement = motion; }

    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); }

    /**
     * Adds the movement with no collision or step-up and never updates the on-ground flag, unlike
     * the game's move.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        m_146884_(position.m_82549_(movement));
    }

    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }

    public AABB m_20191_() { return bb; }

    public EntityDimensions m_6972_(Pose pose) { return type.dimensions(); }

    public void m_6210_() {
        dimensions = m_6972_(pose);
        bb = dimensions.m_20393_(m_20185_(), m_20186_(), m_20189_());
    }

    public Pose m_20089_() { return pose; }


    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }

    public double m_20275_(double x, double y, double z) { return m_20238_(new Vec3(x, y, z)); }

    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    /**
     * Only the box's x extent is used, with no view-distance scale; the game averages all three
     * edges and scales by the entity view distance.
     */
    public boolean m_6783_(double distanceSqr) {
        double size = (bb.f_82291_ - bb.f_82288_) * 64.0;
        return distanceSqr < size * size;
    }

    // --- flags and states ---
    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    /**
     * Always false here; the game reports whether the entity is touching water.
     */
    public boolean m_20069_() { return false; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_20147_() { return invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    /**
     * No setter exists in this stub, so this stays false.
     */
    public boolean m_20145_() { return invisible; }


    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean m_5833_() { return false; }

    public int m_20094_() { return remainingFireTicks; }

    public void m_7311_(int ticks) { remainingFireTicks = ticks; }

    public void m_20095_() { m_7311_(0); }

    /**
     * Unlike the game, fire-protection enchantments on a living entity do not shorten the burn
     * time.
     */
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }

    public boolean m_6060_() { return remainingFireTicks > 0; }

    public int m_146888_() { return ticksFrozen; }

    public void m_146917_(int ticks) { ticksFrozen = ticks; }

    public boolean m_6087_() { return false; }

    public boolean m_6094_() { return false; }

    public boolean m_6097_() { return true; }

    public boolean m_271807_() { return m_6084_() && m_6087_(); }

    public boolean m_7313_(Entity attacker) { return false; }

    /**
     * Always false here; the game checks whether both entities are on allied teams.
     */
    public boolean m_7307_(Entity other) { return false; }

    /**
     * The damage source is ignored, so an invulnerable entity resists everything, including
     * sources the game lets through invulnerability, such as creative players and kill damage.
     * Fire immunity and fall-damage immunity are not checked.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    // --- riding ---
    public List<Entity> m_20197_() { return Collections.unmodifiableList(passengers); }

    @Nullable
    public Entity m_20202_() { return vehicle; }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
        }
    }

    protected void m_20348_(Entity passenger) { passengers.add(passenger); }

    protected void m_20351_(Entity passenger) { passengers.remove(passenger); }

    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }

    protected void m_19956_(Entity passenger, MoveFunction callback) {
        if (passengers.contains(passenger))
            callback.m_20372_(passenger, m_20185_(), m_20186_() + m_20206_() * 0.75, m_20189_());
    }

    // --- Forge additions ---
    public boolean isPushedByFluid(FluidType type) { return true; }

    public boolean shouldRiderSit() { return true; }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
