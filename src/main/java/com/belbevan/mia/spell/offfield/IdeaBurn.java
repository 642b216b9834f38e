/*
 * A spell projectile flies straight at one block per tick. On the server it applies a stored spell
 * recipe to living entities and blocks around where it hits. The recipe tag, impact radius and
 * casting hand are kept in synced entity data, so both sides read the same values. Clients only
 * draw the trail, and they draw the burst on the impact event the server broadcasts. It removes
 * itself after its tick limit or when nearly stationary.
 */
package com.belbevan.mia.spell.offfield;

import com.mna.api.affinity.Affinity;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class IdeaBurn extends Projectile {
    /**
     * Synced values are the spell as a recipe tag, the impact radius, and the hand encoded as 1
     * for the off hand and 0 otherwise; getRecipe, getImpactRadius and impact read them back.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_SPELL = SynchedEntityData.m_135353_(IdeaBurn.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(IdeaBurn.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_HAND = SynchedEntityData.m_135353_(IdeaBurn.class, EntityDataSerializers.f_135028_);

    /**
     * Ticks before the projectile removes itself; at one block per tick this caps travel near 40
     * blocks.
     */
    private static final int MAX_LIFETIME = 40;

    /**
     * Entity event id broadcast on impact and matched in m_7822_ to play the impact particles on
     * clients.
     */
    private static final byte EVENT_IMPACT = 3;

    public IdeaBurn(EntityType<? extends IdeaBurn> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public IdeaBurn(EntityType<? extends IdeaBurn> type, ServerLevel level, LivingEntity shooter,
                    Vec3 position, Vec3 motion, CompoundTag spellData, float radius) {
        // Defaults the casting hand to the main hand.
        this(type, level, shooter, position, motion, spellData, radius, InteractionHand.MAIN_HAND);
    }

    public IdeaBurn(EntityType<? extends IdeaBurn> type, ServerLevel level, LivingEntity shooter,
                    Vec3 position, Vec3 motion, CompoundTag spellData, float radius, InteractionHand hand) {
        this(type, level);
        this.m_5602_(shooter);
        this.m_146884_(position);
        // The spell tag is copied before storing, so later edits to the caller's tag do not change
        // this projectile.
        this.f_19804_.m_135381_(DATA_SPELL, spellData.m_6426_());
        this.f_19804_.m_135381_(DATA_RADIUS, radius);
        this.f_19804_.m_135381_(DATA_HAND, hand == InteractionHand.OFF_HAND ? 1 : 0);
        // Velocity is normalized, so the given motion sets only direction and the speed becomes
        // one block per tick whatever its length.
        this.m_20256_(motion.m_82541_());
        this.rotateToMotion(motion);
    }

    @Override
    protected void m_8097_() {
        // Defaults before constructor values are set: empty spell tag, radius 1 and main hand.
        this.f_19804_.m_135372_(DATA_SPELL, new CompoundTag());
        this.f_19804_.m_135372_(DATA_RADIUS, 1.0F);
        this.f_19804_.m_135372_(DATA_HAND, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Removes itself once the tick counter passes 40, or when squared speed drops below
        // 0.0001, which is a speed under 0.01 blocks per tick.
        if (this.f_19797_ > MAX_LIFETIME || this.m_20184_().m_82556_() < 0.0001D) {
            this.m_146870_();
            return;
        }

        Vec3 motion = this.m_20184_();
        // Clients only draw the trail and move; hit checks and spell effects run on the server.
        if (this.m_9236_().m_5776_()) {
            this.spawnTrail();
        } else {
            // Looks along this tick's movement for a block, or for a living, alive, pickable
            // entity other than the owner.
            HitResult hit = ProjectileUtil.m_278158_(this, entity ->
                    entity instanceof LivingEntity && entity != this.m_19749_() &&
                            entity.m_6084_() && entity.m_6087_());
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Returns before moving, so the projectile does not step past what it hit.
                this.impact(hit);
                return;
            }
        }

        // Moves the position by the velocity on both sides, then keeps facing the direction of
        // travel.
        this.m_146884_(this.m_20182_().m_82549_(motion));
        this.rotateToMotion(motion);
    }

    private void impact(HitResult hit) {
        // A server level and a living owner are needed to build the spell source; without them the
        // projectile is removed with no effect.
        if (!(this.m_9236_() instanceof ServerLevel level) ||
                !(this.m_19749_() instanceof LivingEntity shooter)) {
            this.m_146870_();
            return;
        }

        SpellRecipe recipe = this.getRecipe();
        // An invalid recipe removes the projectile with no effect and no impact event.
        if (!recipe.isValid()) {
            this.m_146870_();
            return;
        }

        Vec3 center = hit.m_82450_();
        // Negative radii are clamped to zero; the box is the hit point grown by the radius on
        // every axis, so radius 2 gives a 4x4x4 box.
        float radius = Math.max(0.0F, this.f_19804_.m_135370_(DATA_RADIUS));
        AABB area = new AABB(center, center).m_82400_(radius);
        InteractionHand hand = this.f_19804_.m_135370_(DATA_HAND) == 1
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        SpellSource source = new SpellSource(shooter, hand);
        SpellContext context = new SpellContext(level, recipe, this);

        // Entity-targeting components apply once to each living entity in the box other than the
        // owner.
        if (recipe.getComponents().stream().anyMatch(component -> component.getPart().targetsEntities())) {
            List<LivingEntity> targets = new ArrayList<>(level.m_6443_(LivingEntity.class, area,
                    entity -> entity != shooter && entity.m_6084_()));
            // The directly struck entity is added if the box missed it, as with radius 0, and the
            // contains check keeps it from being hit twice.
            if (hit instanceof EntityHitResult entityHit &&
                    entityHit.m_82443_() instanceof LivingEntity hitLiving &&
                    hitLiving != shooter && !targets.contains(hitLiving)) {
                targets.add(hitLiving);
            }
            for (LivingEntity target : targets) {
                SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
            }
        }

        if (recipe.getComponents().stream().anyMatch(component -> component.getPart().targetsBlocks())) {
            // Block components cover a cube of side 2*ceil(radius)+1 around the block holding the
            // hit point: radius 1.5 rounds up to 2, giving 5x5x5 = 125 positions, while radius 0
            // gives only that block.
            int blockRadius = (int) Math.ceil(radius);
            BlockPos origin = BlockPos.m_274446_(center);
            // Uses the struck face for block hits and UP for entity hits.
            Direction face = hit instanceof BlockHitResult blockHit
                    ? blockHit.m_82434_() : Direction.UP;
            for (int x = -blockRadius; x <= blockRadius; x++) {
                for (int y = -blockRadius; y <= blockRadius; y++) {
                    for (int z = -blockRadius; z <= blockRadius; z++) {
                        BlockPos target = origin.m_7918_(x, y, z);
                        SpellCaster.ApplyComponents(recipe, source,
                                new SpellTarget(target, face).doNotOffsetFace(), context);
                    }
                }
            }
        }

        // Sends the impact event to clients before removal so they can play the burst.
        level.m_7605_(this, EVENT_IMPACT);
        this.m_146870_();
    }

    public SpellRecipe getRecipe() {
        // Rebuilds the recipe from the synced tag on every call; nothing is cached.
        return SpellRecipe.fromNBT(this.f_19804_.m_135370_(DATA_SPELL));
    }

    public Affinity getAffinity() {
        SpellRecipe recipe = this.getRecipe();
        // Invalid recipes fall back to ARCANE.
        return recipe.isValid() ? recipe.getHighestAffinity() : Affinity.ARCANE;
    }

    public float getImpactRadius() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_RADIUS));
    }

    public int getOverrideColor() {
        // The owner's particle colour wins unless it is -1, which means no override; otherwise the
        // recipe's own override is returned.
        if (this.m_19749_() instanceof LivingEntity shooter) {
            IPlayerMagic magic = shooter.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
            if (magic != null && magic.getParticleColorOverride() != -1) {
                return magic.getParticleColorOverride();
            }
        }
        return this.getRecipe().getParticleColorOverride();
    }

    public void spawnTrail() {
        OffFieldParticles.spawnSkyfireTrail(this);
    }

    @Override
    public void m_7822_(byte id) {
        if (id == EVENT_IMPACT) {
            OffFieldParticles.spawnSkyfireImpact(this);
            return;
        }
        super.m_7822_(id);
    }

    // Radians to degrees, using the float-precision factor
    private void rotateToMotion(Vec3 motion) {
        double horizontal = motion.m_165924_();
        // Yaw comes from atan2 of x over z, and pitch from atan2 of y over the horizontal length.
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * 57.2957763671875D));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * 57.2957763671875D));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Saves the spell, radius and hand under the keys Spell, Radius and Hand, which m_7378_
        // reads back.
        tag.m_128365_("Spell", this.f_19804_.m_135370_(DATA_SPELL).m_6426_());
        tag.m_128350_("Radius", this.f_19804_.m_135370_(DATA_RADIUS));
        tag.m_128405_("Hand", this.f_19804_.m_135370_(DATA_HAND));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing key reads as an empty tag or as zero, so a tag without these keys loads with
        // radius 0 and the main hand.
        this.f_19804_.m_135381_(DATA_SPELL, tag.m_128469_("Spell"));
        this.f_19804_.m_135381_(DATA_RADIUS, tag.m_128457_("Radius"));
        this.f_19804_.m_135381_(DATA_HAND, tag.m_128451_("Hand"));
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawn packet so clients can create this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
