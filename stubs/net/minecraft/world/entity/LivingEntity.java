// Stand-in for Minecraft's LivingEntity (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

/** Implements the mod's accessor interface as its mixin (mixin/accessor/LivingEntityAccessor) makes the game's class do at load. */
public abstract class LivingEntity extends Entity implements com.belbevan.mia.mixin.accessor.LivingEntityAccessor {
    @Override public float mia$getLastHurt() { return f_20898_; }
    @Override public void mia$setLastHurt(float lastHurt) { f_20898_ = lastHurt; }

    /** isPickable: a living entity can be hit by projectiles and picked until it is removed, as in the game. */
    @Override public boolean m_6087_() { return !m_213877_(); }

    /** The game's damage_type tag minecraft:bypasses_cooldown: such hits ignore the hurt cooldown. */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_COOLDOWN =
            net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_268580_,
                    new net.minecraft.resources.ResourceLocation("minecraft", "bypasses_cooldown"));
    /**
     * The game builds this map from the defaults registered for the entity type; in this stub any
     * attribute is added at its default value when first asked for.
     */
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected float f_20898_;
    protected boolean f_20890_;
    public int f_20916_;
    public int f_20919_;
    public float f_20883_;
    public float f_20884_;
    protected int f_20922_;
    private boolean swinging;
    private InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.f_41583_;
    @Nullable private InteractionHand usedHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // --- health and damage ---
    public float m_21223_() { return health; }

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount > 0.0F && m_21223_() > 0.0F) m_21153_(m_21223_() + amount);
    }

    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    /**
     * Unlike the game, this has no shield blocking, knockback, fire-resistance check or hurt
     * sound; a hit only runs the cooldown logic and applyDamage.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().m_5776_() || m_21224_()) return false;
        if (f_19802_ > 10 && !source.m_269533_(BYPASSES_COOLDOWN)) {
            if (amount <= f_20898_) return false;
            if (!applyDamage(source, amount - f_20898_)) return false;
            f_20898_ = amount;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            if (!applyDamage(source, amount)) return false;
            f_20916_ = 10;
            f_19864_ = true;
        }
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** actuallyHurt: LivingHurtEvent (cancelled: false), LivingDamageEvent, then the health drop. */
    private boolean applyDamage(DamageSource source, float amount) {
        // Unlike the game's actuallyHurt, no armor, resistance, enchantment or absorption
        // reduction is applied: the hurt event's amount goes straight to the damage event.
        if (m_6673_(source)) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return true;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return true;
        amount = damage.getAmount();
        if (amount != 0.0F) m_21153_(m_21223_() - amount);
        return true;
    }

    /**
     * Unlike the game, dying here only sets the dead flag: no drops, experience, kill credit or
     * death message follow.
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
    }

    /**
     * Unlike Forge, no LivingKnockBackEvent is posted, so listeners can neither change nor cancel
     * the push.
     */
    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20256_(new Vec3(motion.f_82479_ / 2.0 - push.f_82479_,
                m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_));
    }

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        f_20922_++;
        tickEffects();
        if (m_21224_() && !(this instanceof Player) && ++f_20919_ >= 20) m_142687_(RemovalReason.KILLED);
    }

    // --- attributes ---
    public AttributeMap m_21204_() { return attributes; }

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }

    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    // --- effects ---
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }


    /**
     * Unlike the game, which refuses regeneration and poison for undead mobs, the mob type is not
     * checked; only the Forge event's result decides.
     */
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        return true;
    }

    public final boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
            return true;
        }
        int oldAmplifier = old.m_19564_();
        if (old.m_19558_(instance)) {
            old.m_19544_().m_6386_(this, attributes, oldAmplifier);
            old.m_19544_().m_6385_(this, attributes, old.m_19564_());
            return true;
        }
        return false;
    }

    public void m_147215_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return;
        MobEffectInstance old = activeEffects.put(instance.m_19544_(), instance);
        if (old != null) old.m_19544_().m_6386_(this, attributes, old.m_19564_());
        instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        if (instance == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance))) return false;
        activeEffects.remove(effect);
        effect.m_6386_(this, attributes, instance.m_19564_());
        return true;
    }

    public boolean m_21219_() {
        boolean removed = false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) removed |= m_21195_(effect);
        return removed;
    }

    private void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            // The game passes a callback that refreshes the effect when a hidden effect takes
            // over; here that callback does nothing.
            if (instance.m_19552_(this, () -> { })) continue;
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
            activeEffects.remove(instance.m_19544_());
            instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
        }
    }

    public boolean m_5801_() { return true; }

    public MobType m_6336_() { return MobType.f_21640_; }

    public boolean m_6126_() { return false; }

    // --- equipment and item use ---
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    /**
     * Unlike the game, the swing timer is not reset and no animation is sent to watchers; only the
     * arm is recorded.
     */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    public void m_21190_(InteractionHand hand) {
    }

    /**
     * Unlike Forge, no item-use start event is posted and no use duration is set, so use lasts
     * until stopped.
     */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            useItem = stack;
            usedHand = hand;
        }
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    public InteractionHand m_7655_() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public ItemStack m_21211_() { return useItem; }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        usedHand = null;
    }

    // --- perception and movement ---
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Unlike the game, a player target is not refused on peaceful difficulty.
     */
    public boolean m_6779_(LivingEntity target) {
        return target.m_6084_() && !target.m_20147_() && !target.m_5833_();
    }

    public float m_20998_(float partialTick) { return 0.0F; }

    public boolean m_21255_() { return false; }
}
