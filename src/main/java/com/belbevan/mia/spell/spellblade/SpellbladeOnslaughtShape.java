/*
 * Defines a dash-and-strike spell shape whose behaviour depends on the recipe's highest affinity
 * and on whether a construct or a player casts it. A construct with a blade arm picks a live
 * target, moves toward it when level.m_45756_ accepts its shifted box, and deals attribute-based
 * damage directly if close enough. A player needs an eligible sword and must pass consumeAirCast.
 * The shape then finds a target along the look line, or the nearest visible one for ENDER, moves
 * the player through teleportSafely and delegates the hit to SpellbladeMeleeInvoker. In every
 * successful path the caster is returned as the sole target.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.construct.ConstructArmQuality;
import com.belbevan.mia.puzzlebox.PuzzleBoxPowerEvents;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.affinity.Affinity;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.entities.constructs.animated.Construct;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SpellbladeOnslaughtShape extends Shape {

    public SpellbladeOnslaughtShape() {
        // MAGNITUDE scales damage, LESSER_MAGNITUDE scales reach, and RADIUS is passed to
        // SpellbladeMeleeInvoker as the resonance radius.
        super(MnAIntegratedAdventures.id("textures/spell/shape/spellblade_onslaught.png"),
                new AttributeValuePair(Attribute.MAGNITUDE, 1.0f, 0.75f, 1.25f, 0.05f, 20.0f),
                new AttributeValuePair(Attribute.LESSER_MAGNITUDE, 1.0f, 0.75f, 1.5f, 0.05f, 8.0f),
                new AttributeValuePair(Attribute.RADIUS, 1.5f, 1.0f, 4.0f, 0.5f, 10.0f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
            IModifiedSpellPart<Shape> modifiedShape, ISpellDefinition recipe) {
        // Client-side and non-server levels stop here, as do casts with no caster.
        if (level.m_5776_() || !(level instanceof ServerLevel)) {
            return List.of(SpellTarget.NONE);
        }
        if (source.getCaster() == null) {
            return List.of(SpellTarget.NONE);
        }

        if (source.getCaster() instanceof Construct construct) {
            if (!ConstructArmQuality.hasBladeArm(construct.getConstructData())) {
                return List.of(SpellTarget.NONE);
            }
            // The construct keeps its m_5448_() target when that target is present and m_6084_()
            // holds. Otherwise it takes the live valid attack target with the smallest m_20280_.
            LivingEntity target = construct.m_5448_();
            if (target == null || !target.m_6084_()) {
                target = construct.getValidAttackTargets().stream()
                        .filter(LivingEntity::m_6084_)
                        .min(Comparator.comparingDouble(construct::m_20280_))
                        .orElse(null);
            }
            if (target == null) {
                return List.of(SpellTarget.NONE);
            }

            Affinity affinity = normalizeAffinity(recipe.getHighestAffinity());
            // Reach is the base distance times LESSER_MAGNITUDE, and damage is the base multiplier
            // times MAGNITUDE. For example, WIND at lesser magnitude 1.5 reaches 30, and EARTH at
            // magnitude 1.25 gives a multiplier of 1.5.
            double distance = baseDistance(affinity) * modifiedShape.getValue(Attribute.LESSER_MAGNITUDE);
            float multiplier = baseDamageMultiplier(affinity) * modifiedShape.getValue(Attribute.MAGNITUDE);

            // If m_20270_ to the target is at most distance, the destination stops 1.6 short of
            // the target. Otherwise the construct goes the full distance along direction, so a
            // result of 10 with a distance of 7 moves it 7 toward the target.
            Vec3 direction = target.m_20182_().m_82546_(construct.m_20182_()).m_82541_();
            Vec3 destination = construct.m_20270_(target) <= distance
                    ? target.m_20182_().m_82546_(direction.m_82490_(1.6))
                    : construct.m_20182_().m_82549_(direction.m_82490_(distance));
            Vec3 delta = destination.m_82546_(construct.m_20182_());
            // When the shifted box is refused, the move is skipped rather than shortened, and the
            // hit check below still runs.
            if (level.m_45756_(construct, construct.m_20191_().m_82383_(delta))) {
                construct.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            }
            // f_19802_ is reset just before m_6469_. The damage is the construct's f_22281_
            // attribute times the multiplier, so 6 × 1.2 = 7.2 for EARTH at magnitude 1.
            if (construct.m_20280_(target) <= 9.0) {
                target.f_19802_ = 0;
                target.m_6469_(construct.m_269291_().m_269333_(construct),
                        (float) construct.m_21133_(Attributes.f_22281_) * multiplier);
            }
            return List.of(new SpellTarget(construct));
        }

        // Non-construct casters continue only when source.getPlayer() is non-null.
        Player player = source.getPlayer();
        if (player == null) {
            return List.of(SpellTarget.NONE);
        }
        // Stops with the requires_sword message when isEligibleSword rejects m_21205_().
        if (!SpellbladeSwordEligibility.isEligibleSword(player.m_21205_())) {
            player.m_5661_(Component.m_237115_("message.mia.spellblade.requires_sword"), true);
            return List.of(SpellTarget.NONE);
        }

        Affinity affinity = normalizeAffinity(recipe.getHighestAffinity());
        // Checked before any targeting or movement, so a refused cast leaves the player where they
        // were.
        if (!consumeAirCast(player, recipe, affinity)) {
            return List.of(SpellTarget.NONE);
        }

        double distance = baseDistance(affinity) * modifiedShape.getValue(Attribute.LESSER_MAGNITUDE);
        double radius = modifiedShape.getValue(Attribute.RADIUS);
        float multiplier = baseDamageMultiplier(affinity) * modifiedShape.getValue(Attribute.MAGNITUDE);
        // EARTH widens the line search from 1.4 to 1.8, and ENDER skips the line search entirely.
        LivingEntity target = affinity == Affinity.ENDER ? findNearestVisibleTarget(player, distance)
                : findTargetInLine(player, distance, affinity == Affinity.EARTH ? 1.8 : 1.4);

        // The move happens even with no target, in which case it follows the look direction
        // through clipDestination.
        moveForOnslaught(player, target, distance, affinity);

        // The attack fires only when a target was found and target.m_6084_() still holds after the
        // move.
        if (target != null && target.m_6084_()) {
            SpellbladeMeleeInvoker.attack(player, target, affinity, multiplier, radius);
        }

        return List.of(new SpellTarget(player));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 15.0f;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
    }

    private static Affinity normalizeAffinity(@Nullable Affinity affinity) {
        // Unlike the etching shape, shift affinities are kept as they are, so ICE and LIGHTNING
        // get their own reach and multiplier values.
        return affinity == null || affinity == Affinity.UNKNOWN ? Affinity.ARCANE : affinity;
    }

    /**
     * Base reach before LESSER_MAGNITUDE scaling. Unlisted affinities, such as FIRE and WATER, get
     * 7.
     */
    private static double baseDistance(Affinity affinity) {
        return switch (affinity) {
            case WIND -> 20.0;
            case LIGHTNING -> 10.0;
            case EARTH, ENDER, ARCANE -> 5.0;
            default -> 7.0;
        };
    }

    /**
     * Unlisted affinities, such as ARCANE and WIND, use 1.0. WATER and ICE are the lowest and are
     * the only affinities SpellbladeMeleeInvoker follows with a resonance sweep.
     */
    private static float baseDamageMultiplier(Affinity affinity) {
        return switch (affinity) {
            case LIGHTNING, FIRE -> 1.1f;
            case EARTH, ENDER -> 1.2f;
            case WATER -> 0.5f;
            case ICE -> 0.4f;
            default -> 1.0f;
        };
    }

    private static boolean consumeAirCast(Player player, ISpellDefinition recipe, Affinity affinity) {
        // No air cast is charged when m_20096_() is true.
        if (player.m_20096_()) {
            return true;
        }
        IPlayerMagic magic = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        // Without the magic capability, a cast that is not covered by m_20096_() is refused.
        if (magic == null) {
            return false;
        }
        int mnaLimit = magic.getAirCastLimit(player, recipe);
        // A capability limit of 10000 or more overrides the per-affinity table. Otherwise the
        // table applies, so EARTH allows 0 and refuses every such cast, while WIND allows 3.
        int limit = mnaLimit >= 10000 ? mnaLimit : airCastLimit(affinity);
        // The count is compared before it is incremented, so with a limit of 2 the casts at counts
        // 0 and 1 pass and the third fails.
        if (magic.getAirCasts() >= limit) {
            return false;
        }
        magic.incrementAirCasts(player, recipe);
        return true;
    }

    private static int airCastLimit(Affinity affinity) {
        return switch (affinity) {
            case WIND -> 3;
            case EARTH -> 0;
            case ARCANE, WATER, ICE, BLOOD -> 1;
            default -> 2;
        };
    }

    @Nullable
    private static LivingEntity findNearestVisibleTarget(Player player, double distance) {
        // Searches a box grown by distance on every side, keeps entities that are valid and
        // accepted by m_142582_, and picks the one with the smallest m_20280_.
        AABB area = player.m_20191_().m_82400_(distance);
        return player.m_9236_().m_6443_(LivingEntity.class, area,
                        entity -> isValidTarget(player, entity) && player.m_142582_(entity))
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
    }

    @Nullable
    private static LivingEntity findTargetInLine(Player player, double distance, double width) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        // The player's box is stretched along the look vector by distance and then grown by width,
        // giving a coarse prefilter ahead of the rayDistance test.
        AABB area = player.m_20191_()
                .m_82369_(look.m_82490_(distance))
                .m_82400_(width);
        return player.m_9236_().m_6443_(LivingEntity.class, area,
                        entity -> isValidTarget(player, entity) && player.m_142582_(entity))
                .stream()
                .filter(entity -> rayDistance(eye, look, entity.m_146892_(), distance) <= width)
                .min(Comparator.comparingDouble(entity -> eye.m_82557_(entity.m_146892_())))
                .orElse(null);
    }

    private static boolean isValidTarget(Player player, LivingEntity entity) {
        return MIATargeting.canDirectlyHit(player, entity);
    }

    private static double rayDistance(Vec3 origin, Vec3 direction, Vec3 point, double maxDistance) {
        Vec3 offset = point.m_82546_(origin);
        double projection = offset.m_82526_(direction);
        // A projection below 0 or beyond maxDistance returns Double.MAX_VALUE, so the width filter
        // in findTargetInLine drops entities behind the eye or past the reach.
        if (projection < 0.0 || projection > maxDistance) {
            return Double.MAX_VALUE;
        }
        return point.m_82554_(origin.m_82549_(direction.m_82490_(projection)));
    }

    private static void moveForOnslaught(Player player, @Nullable LivingEntity target, double distance, Affinity affinity) {
        if (affinity == Affinity.ENDER && target != null) {
            // ENDER places the player 1.6 back along the target's own m_20154_() vector, at the
            // target's m_20186_() height, and skips the generic path.
            Vec3 behind = target.m_20182_().m_82546_(target.m_20154_().m_82541_().m_82490_(1.6));
            teleportSafely(player, new Vec3(behind.f_82479_, target.m_20186_(), behind.f_82481_));
            return;
        }

        Vec3 look = player.m_20154_().m_82541_();
        // With a target, the destination is 1.8 back from the target along the player's own look
        // vector. Without one, it comes from clipDestination.
        Vec3 destination = target == null
                ? clipDestination(player, distance)
                : target.m_20182_().m_82546_(look.m_82490_(1.8));
        teleportSafely(player, destination);
    }

    private static Vec3 clipDestination(Player player, double distance) {
        // The ray starts 0.1 above m_20182_(). On a block hit, the destination is pulled 0.75 back
        // along the look vector from the hit point. With no hit, it is the full-length end point.
        Vec3 start = player.m_20182_().m_82520_(0.0, 0.1, 0.0);
        Vec3 end = start.m_82549_(player.m_20154_().m_82541_().m_82490_(distance));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            Vec3 hitLocation = hit.m_82450_();
            return hitLocation.m_82546_(player.m_20154_().m_82541_().m_82490_(0.75));
        }
        return end;
    }

    private static void teleportSafely(Player player, Vec3 destination) {
        Vec3 before = player.m_20182_();
        Vec3 safe = findNonSuffocatingPosition(player, destination);
        player.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
        // After the move, m_20256_ receives Vec3.f_82478_ and f_19789_ is zeroed. The distance
        // from the old position to the final one is reported to PuzzleBoxPowerEvents.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        PuzzleBoxPowerEvents.recordTailwindDistance(player, before.m_82554_(player.m_20182_()));
    }

    private static Vec3 findNonSuffocatingPosition(Player player, Vec3 destination) {
        // Tries the floored height plus the offsets in order, taking the first candidate that
        // passes. A destination at y 64.7 tries 64, 64.5, 65 and so on. If none passes, the
        // fallback is the unfloored destination raised by 1, and it is not checked.
        double baseY = Math.floor(destination.f_82480_);
        double[] offsets = {0.0, 0.5, 1.0, 1.5, 2.0, -0.5, -1.0};
        for (double offset : offsets) {
            Vec3 candidate = new Vec3(destination.f_82479_, baseY + offset, destination.f_82481_);
            if (isNonSuffocatingPosition(player, candidate)) {
                return candidate;
            }
        }
        return destination.m_82520_(0.0, 1.0, 0.0);
    }

    private static boolean isNonSuffocatingPosition(Player player, Vec3 candidate) {
        Level level = player.m_9236_();
        Vec3 delta = candidate.m_82546_(player.m_20182_());
        // A candidate passes only if the player's box shifted to it satisfies m_45756_ and its
        // block position is accepted by m_6857_().m_61937_.
        if (!level.m_45756_(player, player.m_20191_().m_82383_(delta))) {
            return false;
        }
        BlockPos feet = BlockPos.m_274446_(candidate);
        return level.m_6857_().m_61937_(feet);
    }
}
