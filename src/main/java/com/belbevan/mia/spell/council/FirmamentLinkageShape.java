/*
 * Council shape that lets a player toggle Firmament Linkage through its service, with a separate
 * cooldown of 12,000 base ticks alongside a 20-tick baseline. When the toggle call returns true,
 * the cast is marked cancelled and gets no target; otherwise the player is the target. NPC casts
 * go through the same player-only check.
 */
package com.belbevan.mia.spell.council;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownShape;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class FirmamentLinkageShape extends Shape implements PrivateSpellCooldownShape {
    /**
     * Identifier under which the separate cooldown is tracked, returned by privateCooldownId.
     */
    public static final ResourceLocation PRIVATE_COOLDOWN_ID =
            MnAIntegratedAdventures.id("firmament_linkage");

    public FirmamentLinkageShape() {
        super(MnAIntegratedAdventures.id(
                        "textures/spell/shape/firmament_linkage.png"),
                new AttributeValuePair(Attribute.WIDTH, 3f, 2f, 9f, 1f, 1f),
                new AttributeValuePair(Attribute.HEIGHT, 4f, 2f, 8f, 1f, 1f),
                new AttributeValuePair(Attribute.DURATION, 180f, 60f, 600f, 10f, 3f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level world,
            IModifiedSpellPart<Shape> part, ISpellDefinition recipe) {
        // Non-player casters get no target and never reach the toggle.
        if (source == null || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        if (FirmamentLinkageService.toggle(
                source.getPlayer(), recipe, part, source.getHand())) {
            // Marks the cast cancelled before returning no target, whenever the toggle call
            // returns true.
            OffFieldCancellation.markCancelled();
            return List.of(SpellTarget.NONE);
        }
        return List.of(new SpellTarget(source.getPlayer()));
    }

    @Override
    public List<SpellTarget> TargetNPCCast(SpellSource source, Level world,
            IModifiedSpellPart<Shape> part, ISpellDefinition recipe, SpellTarget suggested) {
        return Target(source, world, part, recipe);
    }

    @Override public boolean spawnsTargetEntity() { return true; }
    @Override public IFaction getFactionRequirement() { return Factions.COUNCIL; }
    @Override public boolean canBeOnRandomStaff() { return false; }
    @Override public float initialComplexity() { return 45f; }
    @Override public int requiredXPForRote() { return 500; }

    @Override
    public int baselineCooldown() {
        return 20;
    }

    @Override public ResourceLocation privateCooldownId() { return PRIVATE_COOLDOWN_ID; }
    @Override public String privateCooldownMessageKey() {
        return "message.mia.firmament_linkage.in_cd";
    }
    /**
     * Base length of the separate cooldown, in ticks; the demon-faction bonus stays at the
     * interface default of false.
     */
    @Override public int privateCooldownBaseTicks() { return 12_000; }
}
