// Stand-in for Goety's BrewEffectCloud (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.entities.util;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.common.entities.ModEntityType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

// A lingering cloud of vanilla and brew effects.
public class BrewEffectCloud extends Entity {
    /**
     * This stub has no tick logic, so the cloud never applies its effects, grows or expires,
     * unlike Goety's brew cloud.
     */
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final List<BrewEffectInstance> brewEffects = new ArrayList<>();
    private LivingEntity owner;
    private float radius = 3.0F;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;
    private int fixedColor = -1;

    public BrewEffectCloud(EntityType<? extends BrewEffectCloud> type, Level level) {
        super(type, level);
    }

    public BrewEffectCloud(Level level, double x, double y, double z) {
        this(ModEntityType.BREW_EFFECT_CLOUD.get(), level);
        m_6034_(x, y, z);
    }

    public void setOwner(LivingEntity owner) { this.owner = owner; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setRadiusPerTick(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }
    public void setFixedColor(int color) { this.fixedColor = color; }
    public void addEffect(MobEffectInstance effect) { effects.add(effect); }
    public void addBrewEffect(BrewEffectInstance effect) { brewEffects.add(effect); }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }
}
