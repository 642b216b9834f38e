/*
 * Defines a channeled Fey-faction spell shape whose cast starts a water-mirror formation on the
 * server and reports the player caster as its target. Target creates a cast id, takes a seed and a
 * start tick, and turns the caster's look vector into a focus direction through visibleSkyFocus.
 * It then asks WaterMirrorService to begin the formation, and only when that succeeds does it
 * create a WaterMirrorFormationController entity and add it to the level. NPC casts reuse the same
 * path, and the private cooldown values supply the PrivateSpellCooldownShape contract.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownShape;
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
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WaterMirrorShape extends Shape implements FeyIntrinsicDamageShape, FormationChannelShape,
        PrivateSpellCooldownShape {
    public static final ResourceLocation PRIVATE_COOLDOWN_ID = MnAIntegratedAdventures.id("water_mirror");

    public WaterMirrorShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/water_mirror.png"), new AttributeValuePair[]{
                new AttributeValuePair(Attribute.RADIUS, 20.0F, 12.0F, 32.0F, 4.0F, 20.0F),
                new AttributeValuePair(Attribute.DAMAGE, 15.0F, 1.0F, 60.0F, 1.5F, 3.0F)
        });
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level, IModifiedSpellPart<Shape> attributes,
                                    ISpellDefinition recipe) {
        // Non-player sources get SpellTarget.NONE, so no formation or controller is ever created
        // for them.
        if (source == null || !source.isPlayerCaster()) return List.of(SpellTarget.NONE);
        // Outside a ServerLevel, or without a ServerPlayer, nothing is started, yet the caster is
        // still returned as the target below.
        if (level instanceof ServerLevel serverLevel
                && source.getPlayer() instanceof ServerPlayer player) {
            // A fresh random UUID ties the service's formation record to the controller, so a
            // later interrupt can address this one cast.
            UUID castId = UUID.randomUUID();
            long seed = player.m_217043_().m_188505_();
            long startTick = serverLevel.m_46467_();
            Vec3 focusDirection = visibleSkyFocus(player.m_20154_());
            if (WaterMirrorService.beginFormation(player, castId, seed, focusDirection, startTick)) {
                WaterMirrorFormationController controller = new WaterMirrorFormationController(serverLevel, player,
                        recipe, source.getHand(), castId, seed, startTick);
                // If m_7967_ does not accept the controller, the formation that beginFormation
                // already registered is interrupted, so the service is not left holding a
                // formation that nothing drives.
                if (!serverLevel.m_7967_(controller)) {
                    WaterMirrorService.interruptFormation(serverLevel, castId, 0);
                }
            }
        }
        return List.of(new SpellTarget(source.getPlayer()));
    }

    /** Raises the look direction so the focus is at least 0.2 above the horizon. */
    private static Vec3 visibleSkyFocus(Vec3 look) {
        // A near-zero look vector (squared length at most 1e-6) falls back to (0, 0.2, 1), which
        // already passes the check below.
        Vec3 direction = look.m_82556_() > 1.0E-6D ? look.m_82541_() : new Vec3(0.0D, 0.2D, 1.0D);
        if (direction.f_82480_ >= 0.2D) {
            return direction;
        }
        // The f_82480_ component is dropped to keep only the heading; a look straight along that
        // axis has no heading, so +f_82481_ is used instead.
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontal.m_82556_() <= 1.0E-6D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontal = horizontal.m_82541_();
        // The scale sqrt(1 - 0.2²) ≈ 0.98 shrinks a unit heading so that, with 0.2 as the f_82480_
        // part, the squared length is 0.96 + 0.04 = 1; for example, a level look along +f_82481_
        // becomes (0, 0.2, 0.98).
        double horizontalScale = Math.sqrt(1.0D - 0.2D * 0.2D);
        return new Vec3(horizontal.f_82479_ * horizontalScale, 0.2D, horizontal.f_82481_ * horizontalScale);
    }

    @Override
    public List<SpellTarget> TargetNPCCast(SpellSource source, Level level, IModifiedSpellPart<Shape> attributes,
                                           ISpellDefinition recipe, SpellTarget targetHint) {
        // The target hint is ignored, and because Target is reused, a source that is not a player
        // caster yields SpellTarget.NONE.
        return Target(source, level, attributes, recipe);
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public boolean isChanneled() {
        return true;
    }

    @Override
    public int maxChannelTime(IModifiedSpellPart<Shape> shape) {
        // This is a fixed cap that ignores the shape's modified attributes.
        return 300;
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.FEY;
    }

    @Override
    public boolean canBeOnRandomStaff() {
        return false;
    }

    @Override
    public float initialComplexity() {
        return 55.0F;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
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
        return "message.mia.water_mirror.in_cd";
    }

    @Override
    public int privateCooldownBaseTicks() {
        // This is the base length of the private cooldown kept under PRIVATE_COOLDOWN_ID, separate
        // from the baseline cooldown of 20 above.
        return 12_000;
    }
}
