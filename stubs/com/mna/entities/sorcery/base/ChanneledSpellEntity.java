// Stand-in for the magic mod's ChanneledSpellEntity (that mod can't be had here): only what this mod uses.
package com.mna.entities.sorcery.base;

import com.mna.api.affinity.Affinity;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.spells.crafting.SpellRecipe;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An entity that lives while its caster channels a spell: each getApplicationRate() ticks it calls
 * applyEffect on the server, on the client it spawns the particles of the spell's affinity, and it
 * removes itself when the caster is gone or getMaxAge() ticks have passed.
 */
public class ChanneledSpellEntity extends Entity {
    private LivingEntity caster;
    private SpellRecipe spell = new SpellRecipe();

    public ChanneledSpellEntity(EntityType<? extends ChanneledSpellEntity> type, Level level) {
        super(type, level);
    }

    public ChanneledSpellEntity(EntityType<? extends ChanneledSpellEntity> type, LivingEntity caster, ISpellDefinition spell, Level level) {
        super(type, level);
        this.caster = caster;
        if (spell instanceof SpellRecipe recipe) {
            this.spell = recipe;
        } else if (spell != null) {
            CompoundTag tag = new CompoundTag();
            spell.writeToNBT(tag);
            this.spell = SpellRecipe.fromNBT(tag);
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
    }

    @Nullable public LivingEntity getCaster() { return caster; }

    public SpellRecipe getSpell() { return spell; }

    /** The spell's channel time; without one the channel lasts as long as its caster. */
    protected int getMaxAge() {
        int channel = spell.getMaxChannelTime();
        return channel > 0 ? channel : Integer.MAX_VALUE;
    }

    protected int getApplicationRate() { return 10; }

    /** What the channel does each application; the base applies nothing. */
    protected void applyEffect(ItemStack stack, SpellRecipe recipe, LivingEntity caster, ServerLevel level) {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = this.m_9236_();
        if (level == null) return;
        if (level.m_5776_()) {
            spawnParticles();
            return;
        }
        LivingEntity owner = getCaster();
        if (owner == null || !owner.m_6084_() || this.f_19797_ > getMaxAge()) {
            this.m_146870_();
            return;
        }
        int rate = Math.max(1, getApplicationRate());
        if (this.f_19797_ % rate == 0 && level instanceof ServerLevel server)
            applyEffect(ItemStack.f_41583_, spell, owner, server);
    }

    protected void spawnParticles() {
        Affinity affinity = spell.getHighestAffinity();
        switch (affinity == null ? Affinity.ARCANE : affinity) {
            case WIND, LIGHTNING -> spawnAirParticles(spell);
            case EARTH -> spawnEarthParticles(spell);
            case FIRE, HELLFIRE -> spawnFireParticles(spell, affinity == Affinity.HELLFIRE, false);
            case WATER, ICE -> spawnWaterParticles(spell, affinity == Affinity.ICE);
            case ENDER, BLOOD -> spawnEnderParticles(spell, affinity == Affinity.BLOOD);
            default -> spawnArcaneParticles(spell);
        }
    }

    protected void spawnAirParticles(SpellRecipe recipe) {}
    protected void spawnEarthParticles(SpellRecipe recipe) {}
    protected void spawnFireParticles(SpellRecipe recipe, boolean hellfire, boolean lightning) {}
    protected void spawnWaterParticles(SpellRecipe recipe, boolean frost) {}
    protected void spawnEnderParticles(SpellRecipe recipe, boolean blood) {}
    protected void spawnArcaneParticles(SpellRecipe recipe) {}
}
