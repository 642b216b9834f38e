/*
 * Extends spell recipes with combination rules, a channel exception and an extra gemstone cast
 * payload. Before the native craftability checks run, SpellCombinationRules may reject the recipe
 * outright and record its message. After those checks, a recipe that failed only for channelling
 * can still pass when the rules grant a channel exception. The gemstone data sits in a field added
 * to each recipe, is written inside the recipe's "spell" NBT tag on save and is set again on the
 * recipe built on load, so it survives a save and reload.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.spell.gemstone.GemstoneCastData;
import com.belbevan.mia.spell.gemstone.GemstoneCastDataHolder;
import com.mna.api.capabilities.IPlayerProgression;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SpellRecipe.class, remap = false)
public class SpellRecipeMixin implements com.belbevan.mia.spell.gemstone.GemstoneCastDataHolder {

    /**
     * Null until it is set through the holder interface or read from NBT; while it is null nothing
     * extra is saved.
     */
    @Unique
    private com.belbevan.mia.spell.gemstone.GemstoneCastData mia$gemstoneCastData;

    @Inject(method = "isCraftable", at = @At("HEAD"), cancellable = true)
    private void mia$blockIncompatibleCombination(Level level, IPlayerProgression progression,
                                                  boolean creative, boolean allowChanneled,
                                                  boolean checkFaction, CallbackInfoReturnable<SpellValidityResult> cir) {
        // The last message is updated on every call, so a recipe that passes clears any message
        // left by an earlier rejection.
        SpellCombinationRules.Rejection rejection = SpellCombinationRules.evaluate((ISpellDefinition) this);
        SpellCombinationRules.setLastMessage(rejection != null ? rejection.message() : null);
        if (rejection != null) {
            // Setting the return value in this cancellable HEAD injection skips the native checks
            // and returns the rejection's result instead.
            cir.setReturnValue(rejection.result());
        }
    }

    @Inject(method = "isValid", at = @At("RETURN"), cancellable = true)
    private void mia$allowFormationChannelComponents(CallbackInfoReturnable<Boolean> cir) {
        // Only a failed native check is reconsidered; a recipe that is already valid is left
        // untouched.
        if (cir.getReturnValue()) {
            return;
        }

        SpellRecipe self = (SpellRecipe) (Object) this;
        if (SpellCombinationRules.allowsChannelException(self)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isCraftable", at = @At("RETURN"), cancellable = true)
    private void mia$allowCraftingFormationChannelComponents(Level level, IPlayerProgression progression,
                                                            boolean creative, boolean allowChanneled,
                                                            boolean checkFaction, CallbackInfoReturnable<SpellValidityResult> cir) {
        if (cir.getReturnValue() != SpellValidityResult.CANNOT_CHANNEL) {
            return;
        }

        SpellRecipe self = (SpellRecipe) (Object) this;
        if (SpellCombinationRules.allowsChannelException(self)) {
            // Crafting is judged again with channelled parts allowed instead of being forced to
            // succeed, so the other native checks still apply; this nested call also passes
            // through the HEAD rule check again.
            cir.setReturnValue(self.isCraftable(level, progression, creative, true, checkFaction));
        }
    }

    @Inject(method = "writeToNBT", at = @At("RETURN"))
    private void mia$writeGemstoneCastData(CompoundTag nbt, CallbackInfo ci) {
        if (mia$gemstoneCastData != null) {
            CompoundTag spellTag = nbt.m_128469_("spell");
            spellTag.m_128365_("miaGemstoneCast", mia$gemstoneCastData.toTag());
        }
    }

    @Inject(method = "fromNBT", at = @At("RETURN"))
    private static void mia$readGemstoneCastData(CompoundTag nbt, CallbackInfoReturnable<SpellRecipe> cir) {
        // Saves without the spell tag or without the gemstone key leave the loaded recipe's field
        // at null.
        if (nbt == null || !nbt.m_128441_("spell")) {
            return;
        }
        CompoundTag spellTag = nbt.m_128469_("spell");
        // The cast to the holder interface works because this mixin adds that interface to every
        // SpellRecipe.
        if (!spellTag.m_128441_("miaGemstoneCast")) {
            return;
        }
        ((com.belbevan.mia.spell.gemstone.GemstoneCastDataHolder) cir.getReturnValue())
                .mia$setGemstoneCastData(com.belbevan.mia.spell.gemstone.GemstoneCastData.fromTag(spellTag.m_128469_("miaGemstoneCast")));
    }

    @Override
    public com.belbevan.mia.spell.gemstone.GemstoneCastData mia$getGemstoneCastData() {
        return mia$gemstoneCastData;
    }

    @Override
    public void mia$setGemstoneCastData(com.belbevan.mia.spell.gemstone.GemstoneCastData data) {
        this.mia$gemstoneCastData = data;
    }
}
