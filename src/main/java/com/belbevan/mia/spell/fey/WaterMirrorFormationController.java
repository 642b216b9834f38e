/*
 * A channeled-spell entity that times a water mirror's formation and passes the outcome to
 * WaterMirrorService when it is removed. The server constructor records the cast id, hand, seed
 * and start tick. Each tick re-anchors it to the caster. Removal calls completeFormation or
 * interruptFormation at most once, guarded by the resolved flag.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.registry.EntityRegistry;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;
import com.mna.spells.crafting.SpellRecipe;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Server-owned cast formation timer.  On removal it either completes or interrupts the formation. */
public final class WaterMirrorFormationController extends ChanneledSpellEntity {
    /**
     * 15 * 20 = 300. This is the age the entity must reach for removal to count as a completed
     * formation. It is also reported as the maximum age, and WaterMirrorService uses it for its
     * grace period and frozen ages.
     */
    public static final int FORMATION_TICKS = 15 * 20;
    /**
     * 25 * 20 = 500, the upper bound WaterMirrorService uses when clamping visual and frozen ages.
     */
    public static final int PRESENTATION_TICKS = 25 * 20;

    private InteractionHand hand = InteractionHand.MAIN_HAND;
    private UUID castId = new UUID(0L, 0L);
    private long visualSeed;
    private long formationStart;
    /**
     * Set on the first server-side removal, so completion or interruption happens only once even
     * if removal runs again.
     */
    private boolean resolved;

    /**
     * Constructor used by the entity type factory; hand, cast id and seed keep their field
     * defaults.
     */
    public WaterMirrorFormationController(EntityType<? extends WaterMirrorFormationController> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public WaterMirrorFormationController(ServerLevel level, ServerPlayer caster, ISpellDefinition spell,
                                          InteractionHand hand, UUID castId, long visualSeed, long formationStart) {
        super(EntityRegistry.WATER_MIRROR_FORMATION.get(), caster, spell, level);
        this.hand = hand;
        this.castId = castId;
        this.visualSeed = visualSeed;
        this.formationStart = formationStart;
        this.f_19794_ = true;
        this.m_146884_(caster.m_20182_());
    }

    @Override protected int getApplicationRate() { return 1; }
    @Override protected int getMaxAge() { return FORMATION_TICKS; }
    /**
     * Does nothing per application. The captured spell is applied later, by WaterMirrorService,
     * once the mirror is active.
     */
    @Override protected void applyEffect(ItemStack trigger, SpellRecipe recipe, LivingEntity caster, ServerLevel level) {}

    @Override
    public void m_8119_() {
        // Re-anchors to the caster's m_20182_ before the parent tick runs. If there is no caster,
        // the entity keeps its current place.
        LivingEntity caster = getCaster();
        if (caster != null) this.m_146884_(caster.m_20182_());
        super.m_8119_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!resolved && !this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel server) {
            resolved = true;
            LivingEntity caster = getCaster();
            SpellRecipe recipe = getSpell();
            // Completion needs the full 300-tick age, a ServerPlayer caster for which m_6084_
            // holds, the same level and a valid recipe. Anything less interrupts with the current
            // age. For example, removal at age 120 starts a fade from frozen age 120.
            if (this.f_19797_ >= FORMATION_TICKS && caster instanceof ServerPlayer player
                    && player.m_6084_() && player.m_9236_() == this.m_9236_()
                    && recipe != null && recipe.isValid()) {
                WaterMirrorService.completeFormation(player, castId, recipe, hand);
            } else {
                WaterMirrorService.interruptFormation(server, castId, this.f_19797_);
            }
        }
        // Parent removal runs in every case, after resolution.
        super.m_142687_(reason);
    }

    /**
     * Every particle hook is a no-op, so this entity spawns no particles through them.
     */
    @Override protected void spawnParticles() {}
    @Override protected void spawnAirParticles(SpellRecipe recipe) {}
    @Override protected void spawnEarthParticles(SpellRecipe recipe) {}
    @Override protected void spawnFireParticles(SpellRecipe recipe, boolean hellfire, boolean lightning) {}
    @Override protected void spawnWaterParticles(SpellRecipe recipe, boolean frost) {}
    @Override protected void spawnEnderParticles(SpellRecipe recipe, boolean blood) {}
    @Override protected void spawnArcaneParticles(SpellRecipe recipe) {}

    public long getVisualSeed() { return visualSeed; }
    public long getFormationStart() { return formationStart; }
}
