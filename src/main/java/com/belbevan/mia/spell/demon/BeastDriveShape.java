/*
 * Spell shape that, for a player caster on the server, ray-traces from the cast origin along its
 * facing out to the RANGE attribute. It then picks a living entity, or a block or miss point, as
 * the target and hands everything to BeastDriveService.spawnMaw, scheduled 10 ticks ahead. A
 * PRECISION above zero instead cancels the cast through the service. Every path that has a player
 * returns the caster as the only spell target.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.spells.targeting.SpellTargetHelper;
import com.mna.factions.Factions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 獣牙：射程内へのレイトレースで標的を決め、顎を召喚する形状。 */
public final class BeastDriveShape extends Shape {
    static final float DEFAULT_RANGE = 32.0F;

    public BeastDriveShape() { super(MnAIntegratedAdventures.id("textures/spell/shape/beast_drive.png"), new AttributeValuePair(Attribute.RANGE, DEFAULT_RANGE, 16.0F, 48.0F, 4.0F, 3.0F), new AttributeValuePair(Attribute.PRECISION, 0.0F, 0.0F, 5.0F, 1.0F, 10.0F), new AttributeValuePair(Attribute.RADIUS, 0.0F, 0.0F, 3.0F, 1.0F, 1.0F)); }
    @Override
    public List<SpellTarget> Target(SpellSource source, Level world, IModifiedSpellPart<Shape> part, ISpellDefinition recipe) {
        // Non-player sources get NONE. PRECISION is rounded and clamped to 0..5, and any value
        // from 1 up diverts to cancelPrecisionCast. Without a ServerLevel and ServerPlayer, the
        // caster is returned and nothing is spawned.
        if (source == null || !source.isPlayerCaster()) return List.of(SpellTarget.NONE); int precision=Math.max(0,Math.min(5,Math.round(part.getValue(Attribute.PRECISION)))); if(precision>0){ BeastDriveService.cancelPrecisionCast(recipe,source.getPlayer()); return List.of(new SpellTarget(source.getPlayer()));} if (!(world instanceof ServerLevel server) || !(source.getPlayer() instanceof ServerPlayer caster)) return List.of(new SpellTarget(source.getPlayer()));

        float range = Math.max(0F, part.getValue(Attribute.RANGE));
        // Entity hits count only for living, alive, pickable entities that MIATargeting lets the
        // caster auto-target; the search box is the source's box grown by range.
        HitResult hit = SpellTargetHelper.rayTrace(caster, world, source.getOrigin(), source.getForward(), true, false, ClipContext.Block.COLLIDER, entity -> entity instanceof LivingEntity living && living.m_6084_() && living.m_6087_() && MIATargeting.canAutoTarget(caster, living), source.getBoundingBox().m_82400_(range), range);
        LivingEntity entity = hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
        // An entity hit leaves block null, and a miss uses the block containing the ray's end
        // point.
        BlockPos block = hit instanceof BlockHitResult blockHit ? blockHit.m_82425_() : hit.m_6662_() == HitResult.Type.MISS ? BlockPos.m_274446_(hit.m_82450_()) : null;
        // Entity hits and misses default to the UP face.
        Direction face = hit instanceof BlockHitResult blockHit ? blockHit.m_82434_() : Direction.UP;
        // Entities are aimed at their bounding-box centre rather than at the ray's contact point.
        Vec3 aim = entity != null ? entity.m_20191_().m_82399_() : hit.m_82450_();
        float radius = Math.max(0F, part.getValue(Attribute.RADIUS));
        // The boolean tells the service whether a real block was struck, since block is also set
        // on a miss; the final argument is the current game time plus 10 ticks.
        BeastDriveService.spawnMaw(server, caster, recipe, source.getHand(), entity, block, face, hit.m_6662_() == HitResult.Type.BLOCK, aim, source.getOrigin(), radius, server.m_46467_() + 10L);
        return List.of(new SpellTarget(caster));
    }
    @Override public boolean spawnsTargetEntity() { return true; }
    @Override public IFaction getFactionRequirement() { return Factions.DEMONS; } @Override public boolean canBeOnRandomStaff() { return false; }
    @Override public float initialComplexity() { return 45; } @Override public int requiredXPForRote() { return 12000; }
}
