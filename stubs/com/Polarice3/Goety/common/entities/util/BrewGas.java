// Stand-in for Goety's BrewGas (that mod can't be had here): only what this mod uses.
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

// A spreading gas carrying vanilla and brew effects.
public class BrewGas extends Entity {
    /**
     * This stub has no tick logic, so the gas never spreads or applies its effects, unlike Goety's
     * brew gas.
     */
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final List<BrewEffectInstance> brewEffects = new ArrayList<>();
    private int lifespan;
    private int spread;
    private LivingEntity owner;

    public BrewGas(EntityType<? extends BrewGas> type, Level level) {
        super(type, level);
    }

    public BrewGas(Level level, double x, double y, double z) {
        this(ModEntityType.BREW_GAS.get(), level);
        m_6034_(x, y, z);
    }

    public void setGas(List<MobEffectInstance> effects, List<BrewEffectInstance> brewEffects, int lifespan, int spread, LivingEntity owner) {
        this.effects.clear();
        this.effects.addAll(effects);
        this.brewEffects.clear();
        this.brewEffects.addAll(brewEffects);
        this.lifespan = lifespan;
        this.spread = spread;
        this.owner = owner;
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }
}
