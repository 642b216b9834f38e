/*
 * A spell shape that, on the server, fires a SpellbladeScarSlash from a player holding an eligible
 * sword. The slash gets the spell's highest affinity and a damage multiplier from magnitude, the
 * mana cost's share of the caster's pool and a wellspring bonus. For casters holding the weather
 * fairy staff relic, frost and storm bonuses are drained into the slash, but only after it has
 * spawned. A nested Forge subscriber raises the mana cost of any spell using this shape, which
 * also raises the share used in the multiplier. The cast returns the caster as its target, or NONE
 * when nothing fired.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.combat.DistantSeaOfFrostService;
import com.belbevan.mia.puzzlebox.PuzzleBoxActivation;
import com.belbevan.mia.puzzlebox.PuzzleBoxRelics;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.mna.api.affinity.Affinity;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.capabilities.IPlayerRoteSpells;
import com.mna.api.capabilities.IWorldMagic;
import com.mna.api.events.CalculatingManaCostEvent;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.capabilities.playerdata.rote.PlayerRoteSpellsProvider;
import com.mna.capabilities.worlddata.WorldMagicProvider;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class SpellbladeScarShape extends Shape {
    /**
     * Fraction of the caster's maximum casting resource added to the mana cost of every scar cast.
     */
    private static final float MANA_COST_FRACTION = 0.65f;

    public SpellbladeScarShape() {
        super(
                MnAIntegratedAdventures.id("textures/spell/shape/spellblade_scar.png"),
                new AttributeValuePair(Attribute.DELAY, 1.0f, 0.0f, 2.0f, 0.2f, 5.0f),
                new AttributeValuePair(Attribute.WIDTH, 6.0f, 1.0f, 12.0f, 0.5f, 10.0f),
                new AttributeValuePair(Attribute.RANGE, 40.0f, 10.0f, 200.0f, 5.0f, 3.0f),
                new AttributeValuePair(Attribute.MAGNITUDE, 1.8f, 1.2f, 4.8f, 0.3f, 40.0f)
        );
    }

    @Override
    public List<SpellTarget> Target(SpellSource owner, Level world, IModifiedSpellPart<Shape> part, ISpellDefinition recipe) {
        // Client-side calls and non-player casters produce no slash and no target.
        if (world.m_5776_() || !(world instanceof ServerLevel serverLevel) || !owner.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        Player caster = owner.getPlayer();
        // The sword check comes before any cost or bonus work. On failure, a message is sent to
        // the caster with the overlay flag set.
        if (!SpellbladeSwordEligibility.isEligibleSword(caster.m_21205_())) {
            caster.m_5661_(Component.m_237115_("message.mia.spellblade.requires_sword"), true);
            return List.of(SpellTarget.NONE);
        }

        // A null or UNKNOWN highest affinity falls back to ARCANE, so the slash and the damage
        // switch always get a concrete affinity.
        Affinity affinity = normalizeAffinity(recipe.getHighestAffinity());
        float baseMagnitude = part.getValue(Attribute.MAGNITUDE);
        float width = part.getValue(Attribute.WIDTH);
        float range = part.getValue(Attribute.RANGE);
        float manaCostScaling = manaCostMultiplier(caster, recipe);
        float wellspringScaling = wellspringMultiplier(caster, affinity);
        // Example: magnitude 1.8, a mana cost of 130 against a max of 200 (0.65), and no
        // wellspring bonus (1.0) give 1.8 × 0.65 × 1.0 = 1.17.
        float damageMultiplier = baseMagnitude * manaCostScaling * wellspringScaling;

        // Field damage starts at 0 here and is filled in below once the spawn has succeeded.
        SpellbladeScarSlash slash = new SpellbladeScarSlash(serverLevel, caster, affinity, width, range, damageMultiplier, 0.0f);
        // If the level refuses the entity, the cast ends before any relic bonuses are consumed.
        if (!serverLevel.m_7967_(slash)) {
            return List.of(SpellTarget.NONE);
        }

        if (caster instanceof ServerPlayer serverPlayer
                && PuzzleBoxActivation.hasRelic(serverPlayer, PuzzleBoxRelics.WEATHER_FAIRY_STAFF)) {
            // Both consume calls take their charge from the services, so they run only once a
            // slash exists to carry the sum.
            float distantBonus = DistantSeaOfFrostService.consumeScarDamageBonus(serverPlayer);
            float stormBonus = OffFieldCastService.consumeStormForScar(serverPlayer, recipe);
            slash.setConsumedFieldDamage(distantBonus + stormBonus);
        }

        caster.m_21011_(InteractionHand.MAIN_HAND, true);
        return List.of(new SpellTarget(caster));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 20.0f;
    }

    @Override
    public int requiredXPForRote() {
        return 1000;
    }

    private static Affinity normalizeAffinity(@Nullable Affinity affinity) {
        return affinity == null || affinity == Affinity.UNKNOWN ? Affinity.ARCANE : affinity;
    }

    /**
     * The shifted affinity is the one looked up for the eldrin generation bonus, with UNKNOWN
     * again mapped to ARCANE.
     */
    private static Affinity shiftedAffinity(Affinity affinity) {
        Affinity shifted = affinity.getShiftAffinity();
        return shifted == Affinity.UNKNOWN ? Affinity.ARCANE : shifted;
    }

    /**
     * Ratio of the spell's mana cost to the caster's maximum casting resource, for example 150 of
     * 300 gives 0.5. With no magic capability or a max of 0 or less, it returns 1 and so avoids
     * dividing by zero.
     */
    private static float manaCostMultiplier(Player caster, ISpellDefinition recipe) {
        IPlayerMagic magic = caster.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        if (magic == null || magic.getCastingResource().getMaxAmount() <= 0) {
            return 1.0f;
        }
        return Math.max(0.0f, recipe.getManaCost() / magic.getCastingResource().getMaxAmount());
    }

    /**
     * Returns 1 unless the eldrin bonus exceeds 1. Otherwise it returns 1 + (1 − e^(−growth·(bonus
     * − 1))), which rises toward but stays below 2. Example: rote 0.5 gives growth 0.5, and a
     * bonus of 2 gives 1 + (1 − e^−0.5) ≈ 1.39.
     */
    private static float wellspringMultiplier(Player caster, Affinity affinity) {
        float rawRote = scarRote(caster);
        float eldrinBonus = generationBonus(caster, shiftedAffinity(affinity));
        if (eldrinBonus <= 1.0f) {
            return 1.0f;
        }

        // rawRote lies in [0, 1], so growth ranges from 0.3 to 0.7, and more rote mastery
        // approaches the cap faster.
        double growth = 0.3 + (rawRote * 0.4);
        return (float) (1.0 + (1.0 - Math.exp(-growth * (eldrinBonus - 1.0))));
    }

    private static float scarRote(Player caster) {
        IPlayerRoteSpells roteSpells = caster.getCapability(PlayerRoteSpellsProvider.ROTE).orElse(null);
        if (roteSpells == null) {
            return 0.0f;
        }

        float rawRote = MthCompat.clamp01(roteSpells.getRoteProgression(SpellRegistry.SPELLBLADE_SCAR_SHAPE));
        // Snaps progression to quarter steps, for example 0.6 → round(2.4) = 2 → 0.5, so growth
        // takes only five values.
        return Math.round(rawRote * 4.0f) / 4.0f;
    }

    private static float generationBonus(Player caster, Affinity affinity) {
        IWorldMagic worldMagic = caster.m_9236_().getCapability(WorldMagicProvider.MAGIC).orElse(null);
        if (worldMagic == null) {
            return 1.0f;
        }
        // Floored at 1, so a generation multiplier below 1 never reduces damage, and
        // wellspringMultiplier then returns 1.
        return Math.max(1.0f,
                worldMagic.getWellspringRegistry().getEldrinGenerationMultiplierFor(caster, affinity));
    }

    /**
     * Registered on the Forge bus, so it sees every mana cost calculation and only changes those
     * whose shape is this one.
     */
    @Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ManaCostEvents {
        private ManaCostEvents() {
        }

        @SubscribeEvent
        public static void onCalculatingManaCost(CalculatingManaCostEvent event) {
            if (!(event.getCaster() instanceof Player caster) || !isScar(event.getSpell())) {
                return;
            }

            IPlayerMagic magic = caster.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
            if (magic == null) {
                return;
            }

            // Adds a flat 65% of the caster's maximum casting resource on top of the existing
            // cost, for example a max of 200 adds 130.
            event.setManaCost(event.getManaCost() + (magic.getCastingResource().getMaxAmount() * MANA_COST_FRACTION));
        }

        private static boolean isScar(ISpellDefinition spell) {
            IModifiedSpellPart<Shape> shape = spell.getShape();
            // Compares by identity with the registered shape instance. A spell without a shape is
            // not treated as a scar.
            return shape != null && shape.getPart() == SpellRegistry.SPELLBLADE_SCAR_SHAPE;
        }
    }

    private static final class MthCompat {
        private static float clamp01(float value) {
            if (value < 0.0f) {
                return 0.0f;
            }
            return Math.min(value, 1.0f);
        }
    }
}
