// Stand-in for Malum's HiddenBladeDelayedImpactEntity (that mod can't be had here): only what this mod uses.
package com.sammy.malum.common.entity.hidden_blade;

import com.sammy.malum.registry.common.entity.EntityRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// The delayed counter-strike of the Hidden Blade: hits around itself after its duration.
public class HiddenBladeDelayedImpactEntity extends Entity {
    /**
     * No tick here, so it only holds owner, damages, duration and item and never strikes; Malum's
     * entity hits after its duration.
     */
    private LivingEntity owner;
    private float physicalDamage;
    private float magicDamage;
    private int duration;
    private ItemStack item = ItemStack.f_41583_;

    public HiddenBladeDelayedImpactEntity(EntityType<? extends HiddenBladeDelayedImpactEntity> type, Level level) {
        super(type, level);
    }

    public HiddenBladeDelayedImpactEntity(Level level, double x, double y, double z) {
        this(EntityRegistry.HIDDEN_BLADE_DELAYED_IMPACT.get(), level);
        m_6034_(x, y, z);
    }

    public void setData(LivingEntity owner, float physicalDamage, float magicDamage, int duration) {
        this.owner = owner;
        this.physicalDamage = physicalDamage;
        this.magicDamage = magicDamage;
        this.duration = duration;
    }

    public void m_37446_(ItemStack item) {
        this.item = item.m_41777_();
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }
}
