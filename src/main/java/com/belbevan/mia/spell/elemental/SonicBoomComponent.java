/*
 * Wind-affinity spell effect that damages a living target, or, when it hits a block that matches
 * CRYSTAL_ANCHORS on a server level, breaks crystal blocks around that block. ApplyEffect picks
 * the branch. shatterCrystals scans a 5×5×5 box without its edges and corners and sorts matching
 * positions into two ordered lists. shatterPass then breaks each list in turn, drops items and
 * records each broken position in the SpellContext, which both methods consult so a position is
 * not handled twice. PRECISION switches between a mature-cluster-only mode with computed drops and
 * a broad mode where each block drops itself.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.tools.BlockUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.TierSortingRegistry;

/**
 * 바람 속성 음파 컴포넌트.
 *
 * <ul>
 *   <li>적: 음파 피해를 준다</li>
 *   <li>결정 앵커 블록: 5^3 라운드 큐브에서 정밀도 &gt;= 1이면 mature cluster만 파괴하고,
 *       정밀도 &lt; 1이면 모든 breakable 결정을 파괴한다 (harmoniscope 우선순위 결정 먼저)</li>
 * </ul>
 */
public final class SonicBoomComponent extends ElementalDamageComponent {

    /**
     * Half-width of the scanned cube: offsets run from -2 to +2 on each axis, so 5 positions per
     * axis.
     */
    private static final int HARMONIC_RADIUS = 2;
    private static final TagKey<Block> BREAKABLE_CRYSTALS = BlockTags.create(
            MnAIntegratedAdventures.id("sonic_boom_breakable_crystals"));
    private static final TagKey<Block> CRYSTAL_ANCHORS = BlockTags.create(
            MnAIntegratedAdventures.id("sonic_boom_crystal_anchors"));
    private static final TagKey<Block> MATURE_CLUSTERS = BlockTags.create(
            MnAIntegratedAdventures.id("sonic_boom_mature_clusters"));
    private static final TagKey<Block> HARMONISCOPE_HIGH_PRIORITY = BlockTags.create(
            new ResourceLocation("magichem", "harmoniscope_high_priority"));

    public SonicBoomComponent(ResourceLocation icon) {
        super(icon, 4,
                new AttributeValuePair(Attribute.DAMAGE,    5.0f, 1.0f, 20.0f, 0.5f, 3.0f),
                new AttributeValuePair(Attribute.PRECISION, 0.0f, 0.0f,  1.0f, 1.0f, 5.0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target,
                                                  IModifiedSpellPart<SpellEffect> attributes,
                                                  SpellContext context) {
        // Living targets always report SUCCESS once the damage call is made; the block branch
        // below is never reached for them.
        if (target.isLivingEntity()) {
            target.getLivingEntity().m_6469_(
                    com.mna.api.entities.DamageHelper.createSourcedType(
                            DamageTypes.f_268679_, context.getLevel().m_9598_(), source.getCaster()),
                    scaledDamage(attributes.getValue(Attribute.DAMAGE)));
            return ComponentApplicationResult.SUCCESS;
        }

        ServerLevel level = context.getServerLevel();
        // Any non-block target, a missing server level or a block that does not match
        // CRYSTAL_ANCHORS ends here with FAIL, before any scanning.
        if (!target.isBlock() || level == null || !level.m_8055_(target.getBlock()).m_204336_(CRYSTAL_ANCHORS)) {
            return ComponentApplicationResult.FAIL;
        }

        // Only a value of at least 1.0 selects precise mode; any fractional value falls back to
        // the broad mode.
        boolean precise = attributes.getValue(Attribute.PRECISION) >= 1.0f;
        return shatterCrystals(level, target.getBlock(), precise, source, context)
                ? ComponentApplicationResult.SUCCESS
                : ComponentApplicationResult.FAIL;
    }

    private boolean shatterCrystals(ServerLevel level, BlockPos center, boolean precise,
                                    SpellSource source, SpellContext context) {
        BlockPos min = center.m_7918_(-HARMONIC_RADIUS, -HARMONIC_RADIUS, -HARMONIC_RADIUS);
        BlockPos max = center.m_7918_(HARMONIC_RADIUS, HARMONIC_RADIUS, HARMONIC_RADIUS);
        List<BlockPos> firstPass = new ArrayList<>();
        List<BlockPos> secondPass = new ArrayList<>();

        // Of the 125 positions in the box, 44 are skipped as border (36 edge and 8 corner
        // positions), leaving 81 to test. Positions already recorded as affected by this component
        // in the context are also skipped.
        for (BlockPos cursor : BlockPos.m_121940_(min, max)) {
            BlockPos pos = cursor.m_7949_();
            if (isRoundedCubeBorder(center, pos) || context.hasBlockBeenAffected(this, pos)) continue;
            BlockState state = level.m_8055_(pos);
            // In precise mode only MATURE_CLUSTERS match, and all of them go to the first list, so
            // the second list stays empty. In broad mode BREAKABLE_CRYSTALS match, and those also
            // in HARMONISCOPE_HIGH_PRIORITY are queued first.
            if (precise ? state.m_204336_(MATURE_CLUSTERS) : state.m_204336_(BREAKABLE_CRYSTALS)) {
                if (precise || state.m_204336_(HARMONISCOPE_HIGH_PRIORITY)) {
                    firstPass.add(pos);
                } else {
                    secondPass.add(pos);
                }
            }
        }

        // The same tier is used for both passes and is computed once.
        Tier harvestTier = strongestHarvestTier();
        boolean shatteredAny = shatterPass(level, firstPass, precise, source, context, harvestTier);
        // The non-short-circuit |= makes the second pass run even when the first already broke
        // something. The second pass is always run as non-precise, so it re-checks
        // BREAKABLE_CRYSTALS and uses self drops.
        shatteredAny |= shatterPass(level, secondPass, false, source, context, harvestTier);
        return shatteredAny;
    }

    private boolean shatterPass(ServerLevel level, List<BlockPos> positions, boolean precise,
                                SpellSource source, SpellContext context, Tier harvestTier) {
        boolean shatteredAny = false;
        for (BlockPos pos : positions) {
            // The lists were built before anything was broken, so each position is re-checked
            // against the context and its current state is re-read in case the world changed since
            // collection.
            if (context.hasBlockBeenAffected(this, pos)) continue;
            BlockState state = level.m_8055_(pos);
            boolean valid = precise ? state.m_204336_(MATURE_CLUSTERS) : state.m_204336_(BREAKABLE_CRYSTALS);
            if (valid && BlockUtils.canDestroyBlock(source.getCaster(), level, pos, harvestTier)) {
                // Drops are computed while the block is still in place. Precise mode passes the
                // state, the block entity and the caster to Block.m_49874_ with a new stack of
                // Items.f_42385_. Broad mode gives one item of the block itself.
                List<ItemStack> drops = precise
                        ? Block.m_49874_(state, level, pos, level.m_7702_(pos),
                                source.getCaster(), new ItemStack(Items.f_42385_))
                        : selfDrop(state);
                // Drops are spawned and the position recorded only when m_46961_ returns true. A
                // false result leaves the context untouched, so the position can be tried again
                // later.
                if (level.m_46961_(pos, false)) {
                    drops.forEach(stack -> Block.m_49840_(level, pos, stack));
                    context.addAffectedBlock(this, pos);
                    shatteredAny = true;
                }
            }
        }
        return shatteredAny;
    }

    /**
     * Counts the axes on which pos sits exactly HARMONIC_RADIUS from center. Two or more marks an
     * edge or corner. For example, offset (2,2,0) is excluded while (2,0,0) and (2,1,-1) are kept,
     * which rounds the cube.
     */
    private static boolean isRoundedCubeBorder(BlockPos center, BlockPos pos) {
        int boundaryAxes = 0;
        if (Math.abs(pos.m_123341_() - center.m_123341_()) == HARMONIC_RADIUS) boundaryAxes++;
        if (Math.abs(pos.m_123342_() - center.m_123342_()) == HARMONIC_RADIUS) boundaryAxes++;
        if (Math.abs(pos.m_123343_() - center.m_123343_()) == HARMONIC_RADIUS) boundaryAxes++;
        return boundaryAxes >= 2;
    }

    private static List<ItemStack> selfDrop(BlockState state) {
        ItemStack stack = new ItemStack(state.m_60734_().m_5456_());
        // When the stack built from the block's item reports m_41619_, an empty list is returned,
        // so nothing is dropped for that block.
        return stack.m_41619_() ? List.of() : List.of(stack);
    }

    /**
     * Takes the last entry of Forge's tier ordering, which runs from weakest to strongest, so the
     * harvest check uses the highest registered tier.
     */
    private static net.minecraft.world.item.Tier strongestHarvestTier() {
        java.util.List<net.minecraft.world.item.Tier> tiers =
                net.minecraftforge.common.TierSortingRegistry.getSortedTiers();
        return tiers.get(tiers.size() - 1);
    }

    @Override
    public void SpawnParticles(Level level, Vec3 impactPosition, Vec3 normal, int age,
                               @Nullable LivingEntity caster, @Nullable ISpellDefinition recipe) {
        // A single particle is spawned only on the first tick, at the impact point with zero
        // velocity.
        if (age == 0) {
            level.m_7106_(ParticleTypes.f_235902_,
                    impactPosition.f_82479_, impactPosition.f_82480_, impactPosition.f_82481_,
                    0.0, 0.0, 0.0);
        }
    }

    @Override public Affinity getAffinity() { return Affinity.WIND; }

    @Override public boolean targetsBlocks() { return true; }

    /**
     * Tinkering accepts only wind, the same affinity getAffinity reports.
     */
    @Override public List<Affinity> getValidTinkerAffinities() { return List.of(Affinity.WIND); }

    @Override public SoundEvent SoundEffect() { return SFX.Spell.Impact.Single.WIND; }
}
