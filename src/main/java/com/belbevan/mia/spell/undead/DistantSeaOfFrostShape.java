/*
 * Spell shape whose every player cast calls DistantSeaOfFrostService.toggle with the player, spell
 * definition, shape attributes and hand. When toggle returns true, the cast is flagged through
 * OffFieldCancellation and resolves to no target; otherwise the player becomes the target. Through
 * PrivateSpellCooldownShape it also supplies its own cooldown id, chat message key and base
 * length, alongside the normal 20-tick baseline cooldown.
 */
package com.belbevan.mia.spell.undead;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.combat.DistantSeaOfFrostService;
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

public final class DistantSeaOfFrostShape extends Shape implements PrivateSpellCooldownShape {

    /**
     * Returned by privateCooldownId as the key of this shape's private cooldown; being a single
     * static instance, every call hands back the same object.
     */
    public static final ResourceLocation PRIVATE_COOLDOWN_ID = MnAIntegratedAdventures.id("distant_sea_of_frost");

    public DistantSeaOfFrostShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/distant_sea_of_frost.png"),
                new AttributeValuePair(Attribute.WIDTH, 16.0F, 16.0F, 32.0F, 1.0F, 1.0F),
                new AttributeValuePair(Attribute.HEIGHT, 8.0F, 4.0F, 16.0F, 2.0F, 1.0F),
                new AttributeValuePair(Attribute.DURATION, 180.0F, 60.0F, 600.0F, 10.0F, 3.0F));
    }

    @Override
    public List<SpellTarget> Target(SpellSource spellSource, Level level, IModifiedSpellPart<Shape> attributes, ISpellDefinition recipe) {
        // A null source or a non-player caster ends here with NONE, so toggle is never called for
        // them.
        if (spellSource == null || !spellSource.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }
        // Toggling an active field off cancels the cast instead of targeting the caster.
        if (DistantSeaOfFrostService.toggle(spellSource.getPlayer(), recipe, attributes, spellSource.getHand())) {
            // The flag is set only on this branch; a cast that does not toggle off returns the
            // player without touching OffFieldCancellation.
            OffFieldCancellation.markCancelled();
            return List.of(SpellTarget.NONE);
        }
        return List.of(new SpellTarget(spellSource.getPlayer()));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 45.0F;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.UNDEAD;
    }

    @Override
    public boolean canBeOnRandomStaff() {
        return false;
    }

    @Override
    public int baselineCooldown() {
        return 20;
    }

    @Override
    public ResourceLocation privateCooldownId() {
        return PRIVATE_COOLDOWN_ID;
    }

    @Override
    public String privateCooldownMessageKey() {
        return "message.mia.distant_sea_of_frost.in_cd";
    }

    @Override
    public int privateCooldownBaseTicks() {
        // 12,000 ticks is 600 seconds, or ten minutes, at 20 ticks per second, the same rate
        // BaneComponent uses to turn seconds into ticks.
        return 12_000;
    }
}
