/*
 * A projectile entity without gravity or block physics that flies straight at a fixed speed per
 * tick. It widens from its base width to 1.5 times that width and damages each living entity at
 * most once as it passes. On the server, each tick grows the width, plays sounds, checks for a
 * block in the path, hits entities and spawns particles. Both sides then move the entity and add
 * to the distance travelled. Width and affinity are synced entity data, so the client's hitbox and
 * rendering follow the server, while damage, range and distance are kept only in NBT. The slash is
 * discarded on lifetime, range, a block, near-zero motion or an owner that isn't a player.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.combat.SpellIFrameContext;
import com.belbevan.mia.flesh.SpellDamageContext;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.affinity.Affinity;
import com.mna.api.sound.SFX;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class SpellbladeScarSlash extends Projectile {
    /**
     * The synced width sets the bounding box and the sideways reach of the hit test.
     */
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.m_135353_(SpellbladeScarSlash.class, EntityDataSerializers.f_135029_);
    /**
     * Affinity is synced as an enum ordinal and clamped back into range when read.
     */
    private static final EntityDataAccessor<Integer> DATA_AFFINITY =
            SynchedEntityData.m_135353_(SpellbladeScarSlash.class, EntityDataSerializers.f_135028_);

    /**
     * Blocks moved per tick. It is also the forward reach of the hit test, because the blade
     * length is taken from the motion's length.
     */
    private static final double SPEED = 4.35D;
    private static final float MIN_WIDTH = 0.5f;
    private static final float GROWTH_FACTOR = 1.5f;
    private static final float GROW_PER_TICK = 0.06f;
    private static final int MAX_LIFETIME_TICKS = 160;
    private static final int SCREAM_INTERVAL_TICKS = 50;

    /**
     * UUIDs already struck by this slash, so each target is hit at most once during the flight.
     */
    private final Set<UUID> victims = new HashSet<>();
    private float baseWidth = 6.0f;
    /**
     * These defaults apply only to entities built by the type constructor. The caster constructor
     * and NBT loading overwrite them.
     */
    private float maxWidth = baseWidth * GROWTH_FACTOR;
    private float previousRenderWidth = baseWidth;
    private float damageMultiplier = 1.0f;
    private float consumedFieldDamage = 0.0f;
    private float range = 40.0f;
    private double travelled = 0.0D;

    public SpellbladeScarSlash(EntityType<? extends SpellbladeScarSlash> type, Level level) {
        super(type, level);
        // No gravity and no physics, so the motion set at launch stays constant and terrain is
        // handled only by clipsBlock.
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public SpellbladeScarSlash(Level level, Player caster, Affinity affinity, float width, float range, float damageMultiplier, float consumedFieldDamage) {
        this(EntityRegistry.SPELLBLADE_SCAR_SLASH.get(), level);
        this.m_5602_(caster);
        this.setScarAffinity(affinity);
        // Width is floored at 0.5 and range at 1 block. maxWidth must be set before setWidth,
        // because setWidth clamps against it.
        this.baseWidth = Math.max(MIN_WIDTH, width);
        this.maxWidth = this.baseWidth * GROWTH_FACTOR;
        this.previousRenderWidth = this.baseWidth;
        this.range = Math.max(1.0f, range);
        this.damageMultiplier = damageMultiplier;
        this.consumedFieldDamage = Math.max(0.0f, consumedFieldDamage);

        // Spawns 0.25 below the caster's eyes and 1.2 blocks ahead along the look direction,
        // moving at SPEED along that same direction.
        Vec3 direction = caster.m_20154_().m_82541_();
        Vec3 spawnPos = caster.m_146892_()
                .m_82492_(0.0D, 0.25D, 0.0D)
                .m_82549_(direction.m_82490_(1.2D));
        this.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, caster.m_146908_(), caster.m_146909_());
        this.m_20256_(direction.m_82490_(SPEED));
        this.setWidth(this.baseWidth);
        this.rotateWithMotion(direction);
    }

    @Override
    protected void m_8097_() {
        // The initial width is MIN_WIDTH until the caster constructor writes the real base width.
        this.f_19804_.m_135372_(DATA_WIDTH, MIN_WIDTH);
        this.f_19804_.m_135372_(DATA_AFFINITY, Affinity.ARCANE.ordinal());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Saved before growWidth changes the value, so the renderer can interpolate between last
        // tick's width and this tick's width.
        this.previousRenderWidth = this.getRenderWidth();
        // Ticks are checked before moving. With range 40 and speed 4.35, travelled reaches 43.5
        // after 10 moves, so the 11th tick discards the slash.
        if (this.f_19797_ > MAX_LIFETIME_TICKS || this.travelled >= this.range) {
            this.m_146870_();
            return;
        }

        Vec3 motion = this.m_20184_();
        if (motion.m_82556_() <= 0.0001D) {
            this.m_146870_();
            return;
        }

        if (!this.m_9236_().m_5776_()) {
            this.growWidth();
            this.playFlightSounds();
            // When the path this tick meets a block, the slash is discarded before hitEntities, so
            // entities along that last stretch take no damage.
            if (this.clipsBlock(motion)) {
                this.m_146870_();
                return;
            }

            this.hitEntities(motion.m_82541_());
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                SpellbladeParticles.spawnScarTrail(serverLevel, this.m_20182_(), motion.m_82541_(), this.getRenderWidth(), this.getScarAffinity());
            }
        }

        // Movement runs on both sides with the same constant motion, so the client follows the
        // server path without extra updates.
        this.m_146884_(this.m_20182_().m_82549_(motion));
        this.travelled += motion.m_82553_();
        this.rotateWithMotion(motion);
    }

    private boolean clipsBlock(Vec3 motion) {
        // Traces from the current position to the next one against collision shapes, ignoring
        // fluids.
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(
                this.m_20182_(),
                this.m_20182_().m_82549_(motion),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * This override and the next ones return fixed values so the slash stays out of ordinary
     * entity interaction.
     */
    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_7313_(Entity entity) {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    private void hitEntities(Vec3 forward) {
        Entity caster = this.m_19749_();
        // Damage needs a Player as the source of attack and enchantment values, so a slash whose
        // owner is not a player is discarded.
        if (!(caster instanceof Player player)) {
            this.m_146870_();
            return;
        }

        // Searches the bounding box stretched along this tick's motion and inflated by 0.35.
        // canScarHit then narrows the result to the blade's actual footprint.
        AABB searchBox = this.m_20191_().m_82369_(this.m_20184_()).m_82400_(0.35D);
        boolean hitSound = false;
        for (LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class, searchBox, entity -> this.canScarHit(player, entity, forward))) {
            // The target is recorded before the damage check, so a target that takes 0 damage is
            // also not tested again.
            this.victims.add(target.m_20148_());
            float damage = SpellbladeScarDamage.compute(player, target, this.damageMultiplier, this.consumedFieldDamage);
            if (damage <= 0.0f) {
                continue;
            }

            DamageSource damageSource = SpellbladeScarDamage.source(player, this, this.getScarAffinity());
            // hurt runs inside both contexts. Its result leaves the inner lambda through a
            // one-element array, because the lambda can't assign a local variable.
            SpellIFrameContext.runWithClearedIFrames(target, () -> {
                boolean[] success = {false};
                SpellDamageContext.run(player, () -> success[0] = target.m_6469_(damageSource, damage));
                return success[0];
            });
            SpellbladeParticles.spawnScarImpact(target, this.getScarAffinity());
            hitSound = true;
        }

        // At most one impact sound per tick, however many targets were struck.
        if (hitSound) {
            this.playScarSound(SFX.Spell.Impact.AoE.BLOOD, 1.1f, 1.0f);
        }
    }

    private void playFlightSounds() {
        // Screams on the first tick and then every 50 ticks (50, 100, 150) while the slash lives.
        if (this.f_19797_ <= 1 || this.f_19797_ % SCREAM_INTERVAL_TICKS == 0) {
            this.playScarSound(SFX.Entity.DemonLord.SCREAM, 1.0f, 1.05f);
        }
    }

    private void playScarSound(SoundEvent sound, float volume, float pitch) {
        if (sound == null) {
            return;
        }
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Cheap checks run first: targeting rules, earlier victims and marker armor stands. Then comes
     * a box test in the slash's frame, and line of sight from the caster runs last.
     */
    private boolean canScarHit(Player caster, LivingEntity target, Vec3 forward) {
        if (!MIATargeting.canDirectlyHit(caster, target) || this.victims.contains(target.m_20148_())) {
            return false;
        }
        if (target instanceof ArmorStand armorStand && armorStand.m_31677_()) {
            return false;
        }

        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 fromSword = targetCenter.m_82546_(this.m_20182_());
        // The target's centre must lie between 0.75 behind and speed + 0.75 ahead, for example
        // −0.75 to 5.1 at 4.35 per tick, so the test covers this tick's travel.
        double forwardDistance = fromSword.m_82526_(forward);
        double halfBladeLength = this.m_20184_().m_82553_() + 0.75D;
        if (forwardDistance < -0.75D || forwardDistance > halfBladeLength) {
            return false;
        }

        // A horizontal vector perpendicular to forward. Straight-up or straight-down motion has no
        // horizontal part, so the X axis is used instead.
        Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        if (side.m_82556_() < 0.0001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        double sideDistance = Math.abs(fromSword.m_82526_(side));
        // Half the blade plus half the target, for example width 6 and a 0.6-wide target give a
        // reach of 3.3.
        double maxSideDistance = (this.getRenderWidth() * 0.5D) + (target.m_20205_() * 0.5D);
        double verticalDistance = Math.abs(targetCenter.f_82480_ - this.m_20186_());
        // A 1.8-tall target can be up to 0.9 + 0.9 = 1.8 above or below the slash's centre height.
        double maxVerticalDistance = 0.9D + (target.m_20206_() * 0.5D);
        return sideDistance <= maxSideDistance && verticalDistance <= maxVerticalDistance && caster.m_142582_(target);
    }

    private void growWidth() {
        // Grows linearly with age and is capped at maxWidth. With base 6, max 9 and 0.06 per tick,
        // it reaches full width at tick 50.
        float nextWidth = Math.min(this.maxWidth, this.baseWidth + this.f_19797_ * GROW_PER_TICK);
        // Skips the write and the box refresh when the width is unchanged, which is every tick
        // after the cap is reached.
        if (nextWidth != this.getRenderWidth()) {
            this.setWidth(nextWidth);
        }
    }

    private void setWidth(float width) {
        // Clamped to [0.5, maxWidth] and followed by a dimension refresh, so the server hitbox
        // matches the synced width.
        this.f_19804_.m_135381_(DATA_WIDTH, Mth.m_14036_(width, MIN_WIDTH, this.maxWidth));
        this.m_6210_();
    }

    public float getRenderWidth() {
        return this.f_19804_.m_135370_(DATA_WIDTH);
    }

    public float getPreviousRenderWidth() {
        return this.previousRenderWidth;
    }

    public void setConsumedFieldDamage(float consumedFieldDamage) {
        this.consumedFieldDamage = Math.max(0.0f, consumedFieldDamage);
    }

    public Affinity getScarAffinity() {
        // An ordinal out of range is clamped rather than throwing when indexing the enum values.
        int index = Mth.m_14045_(this.f_19804_.m_135370_(DATA_AFFINITY), 0, Affinity.values().length - 1);
        return Affinity.values()[index];
    }

    private void setScarAffinity(Affinity affinity) {
        if (affinity == null) {
            affinity = Affinity.ARCANE;
        }
        this.f_19804_.m_135381_(DATA_AFFINITY, affinity.ordinal());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The hitbox is square at the current synced width and a fixed 0.5 high.
        return EntityDimensions.m_20395_(this.getRenderWidth(), (float) 0.5);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // On the client, a new width triggers a dimension refresh, so the local hitbox follows the
        // server's growth.
        if (DATA_WIDTH.equals(key)) {
            this.m_6210_();
        }
        super.m_7350_(key);
    }

    private void rotateWithMotion(Vec3 motion) {
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), both converted to
        // degrees.
        double horizontalDistance = motion.m_165924_();
        // radians to degrees, using the float-precision factor
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * 57.2957763671875D));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontalDistance) * 57.2957763671875D));
        // On the first call the previous rotation is still zero, so it is set to the new rotation
        // to keep the first frame from turning in from zero.
        if (this.f_19860_ == 0.0F && this.f_19859_ == 0.0F) {
            this.f_19860_ = this.m_146909_();
            this.f_19859_ = this.m_146908_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Base width is not stored, because loading derives it from MaxWidth. The victim set is
        // not written.
        tag.m_128350_("MaxWidth", this.maxWidth);
        tag.m_128350_("DamageMultiplier", this.damageMultiplier);
        tag.m_128350_("ConsumedFieldDamage", this.consumedFieldDamage);
        tag.m_128350_("Range", this.range);
        tag.m_128347_("Travelled", this.travelled);
        tag.m_128405_("Affinity", this.getScarAffinity().ordinal());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.maxWidth = tag.m_128457_("MaxWidth");
        // maxWidth is the base width times GROWTH_FACTOR, so the base is read back from it. The age
        // restarts on load, so the width regrows from the base.
        this.baseWidth = this.maxWidth / GROWTH_FACTOR;
        this.setWidth(this.baseWidth);
        this.previousRenderWidth = this.getRenderWidth();
        this.damageMultiplier = tag.m_128457_("DamageMultiplier");
        this.consumedFieldDamage = tag.m_128457_("ConsumedFieldDamage");
        this.range = tag.m_128457_("Range");
        this.travelled = tag.m_128459_("Travelled");
        // The stored ordinal is clamped the same way as the synced one before it indexes the enum
        // values.
        this.setScarAffinity(Affinity.values()[Mth.m_14045_(tag.m_128451_("Affinity"), 0, Affinity.values().length - 1)]);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet so the client creates the entity from the registered type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
