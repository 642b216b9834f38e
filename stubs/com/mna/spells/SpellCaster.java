// Stand-in for the magic mod's SpellCaster (that mod can't be had here): only what this mod uses.
package com.mna.spells;

import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.events.CalculatingManaCostEvent;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.events.SpellReagentsEvent;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.ICanContainSpell;
import com.mna.api.spells.SpellCastingResult;
import com.mna.api.spells.SpellCastingResultCode;
import com.mna.api.spells.adjusters.SpellAdjustingContext;
import com.mna.api.spells.adjusters.SpellCastStage;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.capabilities.IPlayerRoteSpells;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.capabilities.playerdata.rote.PlayerRoteSpells;
import com.mna.capabilities.playerdata.rote.PlayerRoteSpellsProvider;
import com.mna.spells.crafting.SpellRecipe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public class SpellCaster {
    private record Adjuster(Predicate<SpellAdjustingContext> check, Consumer<SpellAdjustingContext> adjust) {}

    private static final List<Adjuster> ADJUSTERS = new ArrayList<>();

    public static void registerAdjuster(Predicate<SpellAdjustingContext> check, Consumer<SpellAdjustingContext> adjust) {
        ADJUSTERS.add(new Adjuster(check, adjust));
    }

    public static void applyAdjusters(ItemStack stack, LivingEntity caster, InteractionHand hand, boolean forceAdjust, ISpellDefinition spell, SpellCastStage stage) {
        SpellAdjustingContext context = new SpellAdjustingContext(stack, caster, hand, forceAdjust, spell, stage);
        for (Adjuster adjuster : List.copyOf(ADJUSTERS)) if (adjuster.check().test(context)) adjuster.adjust().accept(context);
    }

    /** Applies each component of the recipe to the target through its ApplyEffect. */
    public static HashMap<SpellEffect, ComponentApplicationResult> ApplyComponents(ISpellDefinition recipe, SpellSource source, SpellTarget target, SpellContext context) {
        HashMap<SpellEffect, ComponentApplicationResult> results = new HashMap<>();
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            SpellEffect effect = component.getPart();
            if (effect == null) continue;
            if ((target.isBlock() && !effect.targetsBlocks()) || (target.getEntity() != null && !effect.targetsEntities())) {
                results.put(effect, ComponentApplicationResult.FAIL);
                continue;
            }
            results.put(effect, effect.ApplyEffect(source, target, component, context));
        }
        return results;
    }

    public static SpellCastingResult Affect(ItemStack stack, ISpellDefinition recipe, Level level, SpellSource source, SpellTarget target) {
        return Affect(stack, recipe, level, source, target, new SpellContext(level, recipe));
    }

    /**
     * Posts SpellCastEvent and lets the shape pick targets; nothing picked is NO_TARGET. The components go to each
     * target, unless the shape spawns an entity that applies them later, and to the caster only where the shape
     * affects the caster.
     */
    public static SpellCastingResult Affect(ItemStack stack, ISpellDefinition recipe, Level level, SpellSource source, SpellTarget target, SpellContext context) {
        if (recipe == null || !recipe.isValid()) return SpellCastingResultCode.INVALID_SPELL.createResult();
        if (MinecraftForge.EVENT_BUS.post(new SpellCastEvent(source, recipe, context))) return SpellCastingResultCode.CANCELED_BY_EVENT.createResult();
        IModifiedSpellPart<Shape> shape = recipe.getShape();
        List<SpellTarget> targets = source.isPlayerCaster()
                ? shape.getPart().Target(source, level, shape, recipe)
                : shape.getPart().TargetNPCCast(source, level, shape, recipe, target);
        if (targets == null || targets.stream().allMatch(t -> t == null || t == SpellTarget.NONE))
            return SpellCastingResultCode.NO_TARGET.createResult();
        if (!shape.getPart().spawnsTargetEntity())
            for (SpellTarget t : targets)
                if (t != null && t != SpellTarget.NONE && (t.getEntity() != null || t.isBlock())
                        && (t.getEntity() == null || t.getEntity() != source.getCaster() || shape.getPart().affectsCaster()))
                    ApplyComponents(recipe, source, t, context);
        return SpellCastingResultCode.SUCCESS.createResult();
    }

    /** A player's cast from a spell item: mana cost (adjusted, then CalculatingManaCostEvent), the cast, payment and cooldown. */
    public static SpellCastingResult PlayerCast(ItemStack stack, Player caster, InteractionHand hand, Vec3 casterPosition, Vec3 casterLook, Level world, boolean consumeMana, boolean isCurioCast) {
        ISpellDefinition recipe = stack.m_41720_() instanceof ICanContainSpell container
                ? container.getSpell(stack, caster) : SpellRecipe.fromNBT(stack.m_41784_());
        if (recipe == null || !recipe.isValid()) return SpellCastingResultCode.INVALID_SPELL.createResult();
        if (caster.m_36335_().m_41519_(stack.m_41720_())) return SpellCastingResultCode.COOLDOWN.createResult();
        applyAdjusters(stack, caster, hand, false, recipe, SpellCastStage.CALCULATING_MANA_COST);
        CalculatingManaCostEvent costEvent = new CalculatingManaCostEvent(caster, recipe, recipe.getManaCost());
        MinecraftForge.EVENT_BUS.post(costEvent);
        float manaCost = costEvent.getManaCost();
        IPlayerMagic magic = caster.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        ICastingResource resource = magic == null ? null : magic.getCastingResource();
        if (consumeMana && resource != null && !resource.hasEnough(caster, manaCost))
            return SpellCastingResultCode.NOT_ENOUGH_MANA.createResult();
        MinecraftForge.EVENT_BUS.post(new SpellReagentsEvent(caster, recipe, new ArrayList<>(recipe.getReagents(caster, hand, null))));
        applyAdjusters(stack, caster, hand, false, recipe, SpellCastStage.CASTING);
        SpellCastingResult result = Affect(stack, recipe, world, new SpellSource(caster, hand, casterPosition, casterLook), SpellTarget.NONE);
        if (result.getCode().isConsideredSuccess()) {
            if (consumeMana && resource != null) resource.consume(caster, manaCost);
            setCooldown(stack, caster, recipe);
            if (recipe instanceof SpellRecipe spellRecipe) AddAffinityAndMagicXP(spellRecipe, caster, 0);
        }
        return result;
    }

    public static void setCooldown(ItemStack stack, Player caster, ISpellDefinition spell) {
        int cooldown = spell instanceof SpellRecipe recipe ? recipe.getCooldown(caster) : 0;
        if (cooldown > 0) caster.m_36335_().m_41524_(stack.m_41720_(), cooldown);
    }

    /** Puts the stack's item on cooldown for the given ticks when the stack holds a valid spell. */
    public static void setCooldown(ItemStack stack, Player player, int durationInTicks) {
        SpellRecipe recipe = SpellRecipe.fromNBT(stack.m_41784_());
        if (recipe.isValid() && durationInTicks > 0) player.m_36335_().m_41524_(stack.m_41720_(), durationInTicks);
    }

    /** After a cast: rote progress for each component of the recipe. */
    public static void AddAffinityAndMagicXP(SpellRecipe recipe, Player caster, int channelDuration) {
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents())
            if (component.getPart() != null) addComponentRoteProgress(caster, component.getPart());
    }

    /** One cast's rote progress for a component: 1 / its requiredXPForRote (through RoteProgressGainedEvent). */
    public static void addComponentRoteProgress(Player caster, SpellEffect component) {
        IPlayerRoteSpells rote = caster.getCapability(PlayerRoteSpellsProvider.ROTE).orElse(null);
        if (rote instanceof PlayerRoteSpells spells)
            spells.addRoteXP(caster, component, 1.0F / Math.max(1, component.requiredXPForRote()));
    }

    /** Client impact effects of the applied components: particles and sound, nothing to keep here. */
    public static void spawnClientFX(Level level, Vec3 position, Vec3 normal, SpellSource source, List<SpellEffect> components) {
    }
}
