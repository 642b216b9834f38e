/*
 * Runs multi-tick salvo attacks for smart-head constructs, alternating ticks of waiting and acting
 * against a chosen target. tick drives a small state machine kept in a CompoundTag under STATE_KEY
 * in the construct's persistent data. With no salvo active it picks potion or spell mode, then
 * each later call either waits, fires one entry from the hat's program list, or finishes. finish
 * records a per-mode cooldown and clears the salvo keys, and abort clears them without setting
 * one. The return value is 0 while a salvo is in progress, 1 after a salvo with at least one
 * success, and NO_OVERRIDE otherwise.
 */
package com.belbevan.mia.construct;

import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.affinity.Affinity;
import com.mna.api.entities.construct.ConstructCapability;
import com.mna.api.spells.SpellCastingResult;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.entities.constructs.animated.Construct;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ConstructEnhancementController {
  /**
   * Returned whenever the controller takes no action, including on non-server levels and after a
   * salvo with no successes.
   */
  public static final int NO_OVERRIDE = -2;
  private static final String STATE_KEY = "mia_construct_enhancements";
  private static final String MODE = "mode";
  /**
   * Mode codes stored under MODE; 0, the missing-key default, means no salvo is active.
   */
  private static final int SPELL = 1;
  private static final int POTION = 2;
  private static final ResourceLocation CAST_SPELL_COMMAND = new ResourceLocation("mna", "cast_spell");
  private static final ResourceLocation HUNT_COMMAND = new ResourceLocation("mna", "hunt");

  private ConstructEnhancementController() {}

  /**
   * Order matters: excluded commands abort before any state is read, and a pending finish_at wait
   * is checked before channel restoration and next_action.
   */
  public static int tick(Construct construct) {
    if (!(construct.m_9236_() instanceof ServerLevel level)) {
      return NO_OVERRIDE;
    }
    // The same tag object is mutated and then written back under STATE_KEY by persist, begin or
    // abort.
    CompoundTag state = construct.getPersistentData().m_128469_(STATE_KEY);
    if (isExcludedCommand(construct)) {
      abort(construct, state);
      return NO_OVERRIDE;
    }

    int mode = state.m_128451_(MODE);
    long now = level.m_46467_();
    // A salvo starts only when a target exists and chooseMode finds a mode whose cooldown has
    // passed.
    if (mode == 0) {
      LivingEntity target = target(construct);
      if (target == null) {
        return NO_OVERRIDE;
      }
      mode = chooseMode(construct, state, now);
      if (mode == 0) {
        return NO_OVERRIDE;
      }
      begin(construct, state, mode, now);
    }

    // finish_at is set only after a final channelled spell, so the channel completes before
    // cooldowns are applied.
    if (state.m_128441_("finish_at")) {
      return now < state.m_128454_("finish_at")
          ? persist(construct, state, 0)
          : finish(construct, state, now);
    }
    // Ends an expired channel so the construct gets its saved main-hand stack back before its next
    // action.
    if (state.m_128441_("channel_end") && now >= state.m_128454_("channel_end")) {
      restoreChannelHand(construct, state);
    }
    if (now < state.m_128454_("next_action")) {
      return persist(construct, state, 0);
    }

    // Losing the target mid-salvo ends it, and cooldowns still apply for any successes so far.
    LivingEntity target = target(construct);
    if (target == null) {
      return finish(construct, state, now);
    }
    construct.m_21563_().m_24960_(target, 30.0F, 30.0F);
    return mode == POTION
        ? tickPotion(construct, level, target, state, now)
        : tickSpell(construct, level, target, state, now);
  }

  /**
   * Potion mode wins whenever both qualify. Each mode needs its hat flag, a capable arm, an
   * expired cooldown and a non-empty entry list; missing cooldown keys read as 0, so a first salvo
   * is never blocked.
   */
  private static int chooseMode(Construct construct, CompoundTag state, long now) {
    ItemStack hat = construct.getConstructData().getHat();
    if (!ConstructArmQuality.hasSmartHead(construct.getConstructData())) {
      return 0;
    }
    boolean potion = ConstructProgramData.hasPotion(hat)
        && ConstructArmQuality.bestQuality(construct.getConstructData(), ConstructCapability.FLUID_DISPENSE) > 0
        && now >= state.m_128454_("potion_cooldown")
        && !ConstructProgramData.entries(hat, "potion").isEmpty();
    if (potion) return POTION;
    boolean spell = ConstructProgramData.hasArcane(hat)
        && ConstructArmQuality.bestCastingTier(construct.getConstructData()) > 0
        && now >= state.m_128454_("spell_cooldown")
        && !ConstructProgramData.entries(hat, "spell").isEmpty();
    return spell ? SPELL : 0;
  }

  /**
   * Resets every counter and sets next_action to now, so the first action can happen in the same
   * tick call.
   */
  private static void begin(Construct construct, CompoundTag state, int mode, long now) {
    state.m_128405_(MODE, mode);
    state.m_128405_("cursor", 0);
    state.m_128405_("successes", 0);
    state.m_128405_("persistent", 0);
    state.m_128356_("next_action", now);
    state.m_128405_("cooldown_sum", 0);
    state.m_128405_("cooldown_max", 0);
    if (mode == SPELL) {
      // Spells are limited per affinity: the budget starts at the construct's affinity score, and
      // each successful cast of that affinity spends 1.
      CompoundTag budget = new CompoundTag();
      for (Affinity affinity : Affinity.values()) {
        budget.m_128405_(affinity.name(), construct.getConstructData().getAffinityScore(affinity));
      }
      state.m_128365_("affinity_budget", budget);
    }
    construct.getPersistentData().m_128365_(STATE_KEY, state);
  }

  /**
   * Fires at most one successful spell per call. Entries that are too high a tier, have UNKNOWN or
   * exhausted affinity, fail to decode, or fail to cast are skipped within the same call, and
   * cursor is saved before each attempt so they are not retried.
   */
  private static int tickSpell(Construct construct, ServerLevel level, LivingEntity target,
      CompoundTag state, long now) {
    List<ConstructProgramData.Entry> entries = ConstructProgramData.entries(
        construct.getConstructData().getHat(), "spell");
    int tier = ConstructArmQuality.bestCastingTier(construct.getConstructData());
    CompoundTag budget = state.m_128469_("affinity_budget");
    int cursor = state.m_128451_("cursor");
    while (cursor < entries.size()) {
      ConstructProgramData.Entry entry = entries.get(cursor++);
      state.m_128405_("cursor", cursor);
      if (entry.spellTier() > tier) continue;
      Affinity affinity = entry.affinity();
      if (affinity == Affinity.UNKNOWN || budget.m_128451_(affinity.name()) <= 0) continue;
      SpellRecipe recipe;
      try {
        recipe = entry.spell();
      } catch (RuntimeException ignored) {
        continue;
      }
      ItemStack spellStack = recipe.createAsSpell();
      // For channelled spells, the current main-hand stack is serialized to channel_restore, the
      // spell stack is put in the main hand, and channel_end is set 20 ticks ahead.
      if (entry.channelled()) {
        state.m_128365_("channel_restore", construct.m_21205_().m_41739_(new CompoundTag()));
        state.m_128356_("channel_end", now + 20L);
        construct.m_21008_(InteractionHand.MAIN_HAND, spellStack);
        construct.m_6672_(InteractionHand.MAIN_HAND);
      }
      // The compat path is tried first; SpellCaster.Affect runs only if it reports no success.
      boolean castSuccess = ConstructFncSmiteCompat.tryLoad(construct, recipe);
      if (!castSuccess) {
        SpellCastingResult result = SpellCaster.Affect(
            spellStack, recipe, level, new SpellSource(construct, InteractionHand.MAIN_HAND), new SpellTarget(target));
        castSuccess = result.getCode().isConsideredSuccess();
      }
      if (!castSuccess) {
        restoreChannelHand(construct, state);
        continue;
      }
      budget.m_128405_(affinity.name(), budget.m_128451_(affinity.name()) - 1);
      state.m_128365_("affinity_budget", budget);
      // Example: successful casts with cooldowns 40, 30 and 30 leave sum 100 and max 40 for
      // finish.
      int cooldown = Math.max(0, recipe.getCooldown(construct));
      state.m_128405_("cooldown_sum", state.m_128451_("cooldown_sum") + cooldown);
      state.m_128405_("cooldown_max", Math.max(state.m_128451_("cooldown_max"), cooldown));
      state.m_128405_("successes", state.m_128451_("successes") + 1);
      // A channelled cast adds its 20-tick channel before the configured salvo interval.
      state.m_128356_("next_action", now + (entry.channelled() ? 20 : 0)
          + MIACommonConfig.CONSTRUCT_SALVO_INTERVAL_TICKS.get());
      // Stays in the salvo only if a later entry could still pass the tier, affinity and budget
      // checks; otherwise the salvo ends now, or after the channel.
      if (cursor < entries.size() && hasSpendableSpell(entries, cursor, tier, budget)) {
        return persist(construct, state, 0);
      }
      if (entry.channelled()) {
        state.m_128356_("finish_at", now + 20L);
        return persist(construct, state, 0);
      }
      return finish(construct, state, now);
    }
    return finish(construct, state, now);
  }

  /**
   * Checks the same tier, affinity and budget rules as tickSpell but does not decode the spell.
   */
  private static boolean hasSpendableSpell(List<ConstructProgramData.Entry> entries, int cursor, int tier,
      CompoundTag budget) {
    for (int i = cursor; i < entries.size(); i++) {
      ConstructProgramData.Entry entry = entries.get(i);
      Affinity affinity = entry.affinity();
      if (entry.spellTier() <= tier && affinity != Affinity.UNKNOWN && budget.m_128451_(affinity.name()) > 0) {
        return true;
      }
    }
    return false;
  }

  private static int tickPotion(Construct construct, ServerLevel level, LivingEntity target,
      CompoundTag state, long now) {
    List<ConstructProgramData.Entry> entries = ConstructProgramData.entries(
        construct.getConstructData().getHat(), "potion");
    // The application cap is arm quality plus one, e.g. an iron arm (quality 2) allows 3
    // successful potions per salvo.
    int budget = ConstructArmQuality.bestQuality(construct.getConstructData(), ConstructCapability.FLUID_DISPENSE) + 1;
    int cursor = state.m_128451_("cursor");
    while (cursor < entries.size() && state.m_128451_("successes") < budget) {
      ConstructProgramData.Entry entry = entries.get(cursor++);
      state.m_128405_("cursor", cursor);
      // Persistent areas may be spawned only while this salvo's count stays below the configured
      // maximum; the delivery receives that as maySpawn.
      boolean maySpawn = state.m_128451_("persistent")
          < MIACommonConfig.POTION_SPRAYING_MAX_PERSISTENT_AREAS_PER_SALVO.get();
      ConstructPotionDelivery.Result result = ConstructPotionDelivery.apply(
          level, construct, target, entry.potion(), maySpawn);
      // Entries that did not apply use no budget and no wait, and the loop moves on to the next
      // entry.
      if (!result.applied()) continue;
      state.m_128405_("successes", state.m_128451_("successes") + 1);
      if (result.persistent()) {
        state.m_128405_("persistent", state.m_128451_("persistent") + 1);
      }
      state.m_128356_("next_action", now + MIACommonConfig.CONSTRUCT_SALVO_INTERVAL_TICKS.get());
      if (cursor < entries.size() && state.m_128451_("successes") < budget) {
        return persist(construct, state, 0);
      }
      return finish(construct, state, now);
    }
    return finish(construct, state, now);
  }

  /**
   * The cooldown is computed before the counters are removed, since it reads successes,
   * cooldown_max and cooldown_sum.
   */
  private static int finish(Construct construct, CompoundTag state, long now) {
    restoreChannelHand(construct, state);
    int mode = state.m_128451_(MODE);
    int successes = state.m_128451_("successes");
    if (successes > 0 && mode == SPELL) {
      int max = state.m_128451_("cooldown_max");
      int sum = state.m_128451_("cooldown_sum");
      // Example: max 40, sum 100 and a factor of 0.5 give ceil(40 + 0.5 × 60) = 70, raised to the
      // configured minimum if that is larger.
      int cooldown = (int) Math.ceil(max
          + MIACommonConfig.ARCANE_BOMBARDMENT_ADDITIONAL_COOLDOWN_FACTOR.get() * (sum - max));
      state.m_128356_("spell_cooldown", now + Math.max(
          cooldown, MIACommonConfig.ARCANE_BOMBARDMENT_MINIMUM_COOLDOWN_TICKS.get()));
    } else if (successes > 0 && mode == POTION) {
      // Example: base 100 and 20 per application with 3 successes put potion_cooldown 160 ahead of
      // now.
      state.m_128356_("potion_cooldown", now + MIACommonConfig.POTION_SPRAYING_BASE_COOLDOWN_TICKS.get()
          + (long) MIACommonConfig.POTION_SPRAYING_COOLDOWN_PER_APPLICATION_TICKS.get() * successes);
    }
    // Only salvo keys are removed; spell_cooldown and potion_cooldown stay so chooseMode can read
    // them later.
    state.m_128473_(MODE);
    state.m_128473_("cursor");
    state.m_128473_("next_action");
    state.m_128473_("finish_at");
    state.m_128473_("channel_end");
    state.m_128473_("affinity_budget");
    state.m_128473_("successes");
    state.m_128473_("persistent");
    state.m_128473_("cooldown_sum");
    state.m_128473_("cooldown_max");
    persist(construct, state, 0);
    return successes > 0 ? 1 : NO_OVERRIDE;
  }

  /**
   * Does nothing when no salvo is active, and sets no cooldown even if some entries already
   * succeeded.
   */
  private static void abort(Construct construct, CompoundTag state) {
    if (state.m_128451_(MODE) == 0) return;
    restoreChannelHand(construct, state);
    state.m_128473_(MODE);
    state.m_128473_("cursor");
    state.m_128473_("next_action");
    state.m_128473_("finish_at");
    state.m_128473_("channel_end");
    state.m_128473_("affinity_budget");
    state.m_128473_("successes");
    state.m_128473_("persistent");
    state.m_128473_("cooldown_sum");
    state.m_128473_("cooldown_max");
    construct.getPersistentData().m_128365_(STATE_KEY, state);
  }

  /**
   * Removing channel_end too stops tick from trying to restore again once the hand is back.
   */
  private static void restoreChannelHand(Construct construct, CompoundTag state) {
    if (!state.m_128441_("channel_restore")) return;
    construct.m_5810_();
    construct.m_21008_(InteractionHand.MAIN_HAND, ItemStack.m_41712_(state.m_128469_("channel_restore")));
    state.m_128473_("channel_restore");
    state.m_128473_("channel_end");
  }

  /**
   * Keeps the current target while it passes m_6084_ and is still a valid target; otherwise it
   * takes the valid candidate with the lowest m_20280_ value measured from the owner, or from the
   * construct when there is no owner, and sets it as the construct's target.
   */
  private static LivingEntity target(Construct construct) {
    var valid = construct.getValidAttackTargets().stream()
        .filter(entity -> entity != construct.getOwner()
            && !construct.m_7307_(entity)
            && !entity.m_7307_(construct))
        .toList();
    LivingEntity current = construct.m_5448_();
    if (current != null && current.m_6084_() && valid.stream().anyMatch(e -> e == current)) {
      return current;
    }
    LivingEntity defended = construct.getOwner() != null ? construct.getOwner() : construct;
    LivingEntity replacement = valid.stream().filter(LivingEntity::m_6084_)
        .min(Comparator.comparingDouble(defended::m_20280_)).orElse(null);
    if (replacement != null) construct.m_6710_(replacement);
    return replacement;
  }

  /**
   * Salvos do not run while the construct is on the mna cast_spell or hunt command; a null command
   * allows them.
   */
  private static boolean isExcludedCommand(Construct construct) {
    if (construct.getCurrentCommand() == null) return false;
    ResourceLocation type = construct.getCurrentCommand().getType();
    return CAST_SPELL_COMMAND.equals(type) || HUNT_COMMAND.equals(type);
  }

  /**
   * Writes the state back and passes through the given result, so callers can persist and return
   * in one step.
   */
  private static int persist(Construct construct, CompoundTag state, int result) {
    construct.getPersistentData().m_128365_(STATE_KEY, state);
    return result;
  }
}
