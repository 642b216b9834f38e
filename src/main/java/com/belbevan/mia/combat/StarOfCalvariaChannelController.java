/*
 * The entity is moved to caster.m_146892_() each tick before the superclass tick runs. applyEffect
 * ignores the first 20 ticks. After that it either forwards a pulse to StarOfCalvariaService with
 * elapsed and total ticks counted from the end of the windup, or removes itself when the caster is
 * not a ServerPlayer that the service reports as channeling. Removal on the server side calls
 * StarOfCalvariaService.endChannel once, guarded by ended.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.registry.EntityRegistry;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Channeled spell entity that follows the caster's eyes and pulses Star of
 * Calvaria while the caster keeps channeling.
 */
public final class StarOfCalvariaChannelController extends ChanneledSpellEntity {
    /**
     * Set on the first server-side removal, so endChannel is not called again if removal runs
     * again.
     */
    private boolean ended;

    public StarOfCalvariaChannelController(EntityType<? extends StarOfCalvariaChannelController> type,
            Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public StarOfCalvariaChannelController(ServerLevel level, ServerPlayer caster, ISpellDefinition spell) {
        super(EntityRegistry.STAR_OF_CALVARIA_CHANNEL.get(), caster, spell, level);
        this.f_19794_ = true;
        this.m_146884_(caster.m_146892_());
    }

    protected int getApplicationRate() {
        return 5;
    }

    protected void applyEffect(ItemStack stack, SpellRecipe recipe, LivingEntity caster, ServerLevel level) {
        // While f_19797_ is under 20 (the windup), neither a pulse nor self-removal happens.
        if (this.f_19797_ < 20) {
            return;
        }
        if (caster instanceof ServerPlayer player
                && StarOfCalvariaService.isChanneling(player)) {
            // Channel progress is counted from the end of the windup.
            int windup = 20;
            // Example: f_19797_ at 45 with getMaxAge() at 220 passes 25 elapsed of 200.
            // Math.max(1, ...) keeps the total positive when getMaxAge() is 20 or less.
            StarOfCalvariaService.onChannelPulse(player, level,
                    Math.max(0, this.f_19797_ - windup),
                    Math.max(1, getMaxAge() - windup));
        } else {
            // Self-removal reaches m_142687_, which calls endChannel when the caster is a
            // ServerPlayer.
            this.m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        LivingEntity caster = getCaster();
        if (caster != null) {
            // The position is updated before super.m_8119_(), so the superclass tick works from
            // the caster's current m_146892_().
            this.m_146884_(caster.m_146892_());
        }
        super.m_8119_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Removal when m_5776_() is true skips endChannel and leaves ended unset.
        if (!this.ended && !this.m_9236_().m_5776_()
                && getCaster() instanceof ServerPlayer player) {
            this.ended = true;
            StarOfCalvariaService.endChannel(player);
        }
        super.m_142687_(reason);
    }

    /**
     * These particle hooks are left empty, so this entity emits nothing through them.
     */
    protected void spawnParticles() {
    }

    protected void spawnAirParticles(SpellRecipe recipe) {
    }

    protected void spawnEarthParticles(SpellRecipe recipe) {
    }

    protected void spawnFireParticles(SpellRecipe recipe, boolean hellfire, boolean lightning) {
    }

    protected void spawnWaterParticles(SpellRecipe recipe, boolean frost) {
    }

    protected void spawnEnderParticles(SpellRecipe recipe, boolean blood) {
    }

    protected void spawnArcaneParticles(SpellRecipe recipe) {
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6097_() {
        return false;
    }

    public boolean m_142391_() {
        return false;
    }
}
