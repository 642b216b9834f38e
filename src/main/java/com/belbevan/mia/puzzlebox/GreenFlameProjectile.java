/*
 * A homing flame projectile fired from an origin entity toward a target on behalf of a player.
 * Damage and the target and origin entity ids live in synched data. Each tick it ends once past
 * MAX_LIFETIME; otherwise the guarded branch steers toward a live target, tests for a hit, and
 * applies the stored damage through PuzzleBoxDamage.applyAttached with the CONFLAGRATE type. The
 * three values round-trip through NBT under "Damage", "Target" and "Origin".
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.util.MIATargeting;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GreenFlameProjectile extends Projectile {
    /**
     * Target and origin are kept as entity ids, so each use looks the entity up again, and a
     * failed lookup simply skips homing.
     */
    private static final EntityDataAccessor<Float> DAMAGE = SynchedEntityData.m_135353_(GreenFlameProjectile.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(GreenFlameProjectile.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ORIGIN = SynchedEntityData.m_135353_(GreenFlameProjectile.class,
            EntityDataSerializers.f_135028_);
    private static final ResourceLocation CONFLAGRATE = new ResourceLocation("mna", "spell_conflagrate");
    /**
     * Compared with a strict greater-than, so a counter value of 60 still runs and 61 ends the
     * projectile.
     */
    private static final int MAX_LIFETIME = 60;

    public GreenFlameProjectile(EntityType<? extends GreenFlameProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public GreenFlameProjectile(ServerLevel level, Player owner, LivingEntity origin, LivingEntity target, float damage) {
        this(EntityRegistry.GREEN_FLAME_PROJECTILE.get(), level);
        m_5602_(owner);
        f_19804_.m_135381_(DAMAGE, damage);
        f_19804_.m_135381_(TARGET, target.m_19879_());
        f_19804_.m_135381_(ORIGIN, origin.m_19879_());
        Vec3 source = origin.m_146892_();
        m_146884_(source);
        // Initial motion runs from the origin's position toward the target's with the 0.85 factor,
        // the same factor used when homing.
        m_20256_(target.m_146892_().m_82546_(source).m_82541_().m_82490_(0.85D));
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(DAMAGE, 0.0F); f_19804_.m_135372_(TARGET, -1); f_19804_.m_135372_(ORIGIN, -1);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (f_19797_ > MAX_LIFETIME) { m_146870_(); return; }
        if (!m_9236_().m_5776_()) {
            Entity target = m_9236_().m_6815_(f_19804_.m_135370_(TARGET));
            if (target instanceof LivingEntity living && living.m_6084_()) {
                Vec3 toward = living.m_146892_().m_82546_(m_20182_()).m_82541_().m_82490_(0.85D);
                // The new motion keeps 0.75 of the old and adds 0.25 of the target-directed
                // vector, so the projectile turns gradually instead of snapping onto the target.
                m_20256_(m_20184_().m_82490_(0.75D).m_82549_(toward.m_82490_(0.25D)));
            }
            // The filter requires a Player owner, so a projectile whose owner is not a player
            // never registers an entity hit. Excluding the origin id stops the flame from striking
            // the entity it came from.
            HitResult hit = ProjectileUtil.m_278158_(this, entity ->
                    entity instanceof LivingEntity candidate && m_19749_() instanceof Player shooter
                            && entity.m_19879_() != f_19804_.m_135370_(ORIGIN) && entity.m_6084_() && entity.m_6087_()
                            && MIATargeting.canDirectlyHit(shooter, candidate)
                            && shooter.m_6779_(candidate));
            // Any result other than MISS ends the projectile, but damage lands only on a living
            // entity with a player owner.
            if (hit.m_6662_() != HitResult.Type.MISS) {
                if (hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living
                        && m_19749_() instanceof Player shooter)
                    PuzzleBoxDamage.applyAttached(shooter, this, living, CONFLAGRATE, f_19804_.m_135370_(DAMAGE));
                m_146870_(); return;
            }
        }
        // Movement comes after the hit test, so a hit on this tick ends the projectile before it
        // advances.
        Vec3 motion = m_20184_(); m_146884_(m_20182_().m_82549_(motion));
        double horizontalSpeed = motion.m_165924_();
        // The angles come from the motion components and are converted from radians to degrees by
        // the 180/PI factor.
        m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180.0F / (float) Math.PI)));
        m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontalSpeed) * (180.0F / (float) Math.PI)));
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Damage", f_19804_.m_135370_(DAMAGE)); tag.m_128405_("Target", f_19804_.m_135370_(TARGET));
        tag.m_128405_("Origin", f_19804_.m_135370_(ORIGIN));
    }
    @Override protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(DAMAGE, tag.m_128457_("Damage")); f_19804_.m_135381_(TARGET, tag.m_128451_("Target"));
        f_19804_.m_135381_(ORIGIN, tag.m_128451_("Origin"));
    }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * Forge's spawning packet lets clients construct this mod entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
