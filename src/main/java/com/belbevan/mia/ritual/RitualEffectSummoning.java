/*
 * Ritual effect that summons the entities named by a summon codex. Before the ritual runs,
 * modifyRitualReagentsAndPatterns reads the codex's selected recipe and swaps the
 * DYNAMIC_INGREDIENT placeholder for the recipe's ingredient item ids. When the effect applies,
 * the first collected reagent is resolved again and the recipe's entity type is spawned
 * getSummonCount times at the ritual center. Both steps go through resolveSelectedRecipe, so a
 * codex that fails its checks at either point stops the ritual.
 */
package com.belbevan.mia.ritual;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.item.CodexSummonItem;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.util.WisdomUnlocks;
import com.mna.api.rituals.IRitualContext;
import com.mna.api.rituals.RitualEffect;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class RitualEffectSummoning extends RitualEffect {
    /**
     * Placeholder reagent id that modifyRitualReagentsAndPatterns replaces with the selected
     * recipe's ingredients.
     */
    private static final ResourceLocation DYNAMIC_INGREDIENT = MnAIntegratedAdventures.id("dynamic_summon_ingredient");

    public RitualEffectSummoning(ResourceLocation registryName) {
        super(registryName);
    }

    @Override
    protected boolean modifyRitualReagentsAndPatterns(ItemStack codexStack, IRitualContext context) {
        SummonEntryRecipe selected = this.resolveSelectedRecipe(codexStack, context);
        if (selected == null) {
            return false;
        }
        NonNullList<ResourceLocation> reagents = NonNullList.m_122779_();
        for (ItemStack ingredient : selected.getIngredientStacks()) {
            // Only the item of each ingredient stack becomes a reagent; the stack's count is not
            // carried over.
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(ingredient.m_41720_());
            // One unregistered item aborts before replaceReagents, so the ritual's reagents stay
            // as they were.
            if (id == null) {
                return false;
            }
            reagents.add(id);
        }
        context.replaceReagents(DYNAMIC_INGREDIENT, reagents);
        return true;
    }

    @Override
    protected boolean applyRitualEffect(IRitualContext context) {
        SummonEntryRecipe selected = null;
        // The one registered effect serves every ritual, so the first collected reagent is read as
        // this ritual's own codex and resolved again.
        if (!context.getCollectedReagents().isEmpty()) {
            selected = this.resolveSelectedRecipe(context.getCollectedReagents().get(0), context);
        }
        if (selected == null) {
            return false;
        }
        for (int i = 0; i < selected.getSummonCount(); ++i) {
            Entity entity = selected.getEntityType().m_20615_(context.getLevel());
            // A null entity stops the loop and reports failure.
            if (entity == null) {
                return false;
            }
            // Half a block in on x and z and one block up from the ritual center, with a random
            // value times 360 as the rotation argument.
            entity.m_7678_((double)context.getCenter().m_123341_() + 0.5, (double)context.getCenter().m_123342_() + 1.0, (double)context.getCenter().m_123343_() + 0.5, context.getLevel().f_46441_.m_188501_() * 360.0f, 0.0f);
            context.getLevel().m_7967_(entity);
        }
        return true;
    }

    @Nullable
    private SummonEntryRecipe resolveSelectedRecipe(ItemStack codexStack, IRitualContext context) {
        // Null when the stack is not the summon codex, has no selection, names an unknown recipe,
        // or names one whose wisdom exceeds 4.
        if (!codexStack.m_150930_(ItemRegistry.CODEX_SUMMON.get())) {
            return null;
        }
        ResourceLocation selectedId = CodexSummonItem.getSelectedSummon(codexStack);
        if (selectedId == null) {
            return null;
        }
        SummonEntryRecipe selected = SummonEntryRecipe.find(context.getLevel(), selectedId);
        if (selected == null || selected.getWisdom() > 4) {
            return null;
        }
        // Only a ServerPlayer caster is checked: a wisdom-3 recipe resolves for any other caster,
        // but not for a player lacking wisdom 3.
        return context.getCaster() instanceof ServerPlayer player && !WisdomUnlocks.hasWisdom(player, selected.getWisdom()) ? null : selected;
    }

    @Override
    public boolean spawnRitualParticles(IRitualContext context) {
        return true;
    }

    @Override
    protected int getApplicationTicks(IRitualContext context) {
        return 20;
    }
}
