/*
 * Adds hooks to the spell caster's static casting pipeline that block, cancel or change casts of
 * this mod's custom shapes, and that open shared context around certain calls. At the start of
 * PlayerCast it resolves the selected spell and may end the cast early with a chosen result.
 * Whenever it does, it marks OffFieldCancellation, and the setCooldown hook reads that mark to
 * skip the cooldown. Mana checks and payments in PlayerCast and consumeChanneledMana are wrapped
 * so that Star of Calvaria casts can skip the cost and Faery Eye refunds use the mana actually
 * removed. Begin/end and push/clear pairs around AddAffinityAndMagicXP, addComponentRoteProgress
 * and ApplyComponents keep their context active only while those calls run.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.combat.DistantSeaOfFrostService;
import com.belbevan.mia.combat.StarOfCalvariaService;
import com.belbevan.mia.flesh.FaeryEyeManaRefund;
import com.belbevan.mia.flesh.RoteProgressContext;
import com.belbevan.mia.flesh.SpellDamageContext;
import com.belbevan.mia.puzzlebox.SpellApplicationContext;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.demon.BeastDriveService;
import com.belbevan.mia.spell.fey.CourtOfBlissService;
import com.belbevan.mia.spell.fey.CourtOfBlissShape;
import com.belbevan.mia.spell.fey.ThunderingSymphonyService;
import com.belbevan.mia.spell.fey.ThunderingSymphonyShape;
import com.belbevan.mia.spell.fey.WaterMirrorService;
import com.belbevan.mia.spell.fey.WaterMirrorShape;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.belbevan.mia.spell.offfield.StormShape;
import com.belbevan.mia.spell.undead.DistantSeaOfFrostShape;
import com.belbevan.mia.spell.undead.StarOfCalvariaShape;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.ICanContainSpell;
import com.mna.api.spells.SpellCastingResult;
import com.mna.api.spells.SpellCastingResultCode;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.items.sorcery.EnchantedVellum;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.HashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With remap set to false, the target method names and descriptors below are used exactly as
 * written and are not remapped.
 */
@Mixin(value = SpellCaster.class, remap = false)
public abstract class SpellCasterMixin {
    /**
     * Shared descriptor of consume(LivingEntity, float). Both payment wrappers target it, so
     * changing it moves both hooks at once.
     */
    @Unique
    private static final String CONSUME_CASTING_RESOURCE = "Lcom/mna/api/capabilities/resource/ICastingResource;consume(Lnet/minecraft/world/entity/LivingEntity;F)V";

    /**
     * Paired with the RETURN hook below. A RETURN injection runs before each normal return but not
     * when the method throws, so an exception inside the target leaves the progress context begun.
     */
    @Inject(
            method = "AddAffinityAndMagicXP(Lcom/mna/spells/crafting/SpellRecipe;Lnet/minecraft/world/entity/player/Player;I)V",
            at = @At("HEAD"))
    private static void mia$beginCastRoteProgress(SpellRecipe recipe, Player caster, int channelDuration, CallbackInfo ci) {
        // Rote progress earned while awarding affinity and magic XP is counted as spell-cast
        // progress until the matching end call.
        RoteProgressContext.beginSpellCastProgress();
    }

    @Inject(
            method = "AddAffinityAndMagicXP(Lcom/mna/spells/crafting/SpellRecipe;Lnet/minecraft/world/entity/player/Player;I)V",
            at = @At("RETURN"))
    private static void mia$endCastRoteProgress(SpellRecipe recipe, Player caster, int channelDuration, CallbackInfo ci) {
        RoteProgressContext.endSpellCastProgress();
    }

    /**
     * The same begin/end bracket for rote progress that addComponentRoteProgress awards per
     * component outside the XP call.
     */
    @Inject(
            method = "addComponentRoteProgress(Lnet/minecraft/world/entity/player/Player;Lcom/mna/api/spells/parts/SpellEffect;)V",
            at = @At("HEAD"))
    private static void mia$beginDeferredCastRoteProgress(Player caster, SpellEffect component, CallbackInfo ci) {
        RoteProgressContext.beginSpellCastProgress();
    }

    @Inject(
            method = "addComponentRoteProgress(Lnet/minecraft/world/entity/player/Player;Lcom/mna/api/spells/parts/SpellEffect;)V",
            at = @At("RETURN"))
    private static void mia$endDeferredCastRoteProgress(Player caster, SpellEffect component, CallbackInfo ci) {
        RoteProgressContext.endSpellCastProgress();
    }

    /**
     * The checks run in a fixed order and the first match wins. Each rejection or toggle calls
     * markCancelled before it sets the return value, so the setCooldown hook can skip the cooldown
     * for that cast.
     */
    @Inject(method = "PlayerCast", at = @At("HEAD"), cancellable = true)
    private static void mia$beginOffFieldCast(ItemStack stack, Player caster, InteractionHand hand, Vec3 casterPosition,
                                              Vec3 casterLook, Level world, boolean consumeMana,
                                              boolean isCurioCast, CallbackInfoReturnable<SpellCastingResult> cir) {
        // Opens the per-cast cancellation state for this stack before any later check can mark it.
        OffFieldCancellation.beginCast(stack);
        // A cancelled precision cast is reported as SUCCESS rather than CANCELED_BY_EVENT.
        if (BeastDriveService.cancelPrecisionCast(stack, caster, hand)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.SUCCESS.createResult());
            return;
        }

        ISpellDefinition recipe = mia$resolveSelectedSpell(stack, caster);
        // A spell with no shape falls through to the normal cast. Every later check dereferences
        // the shape.
        if (recipe.getShape() == null) {
            return;
        }

        // Charged variants of the star and frost shapes are always refused.
        if (recipe.isChargedSpell(stack)
                && (recipe.getShape().getPart() instanceof StarOfCalvariaShape
                    || recipe.getShape().getPart() instanceof DistantSeaOfFrostShape)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
            return;
        }

        // Casting the star recipe again while the star is still preparing is refused.
        if (StarOfCalvariaService.isPreparing(caster) && StarOfCalvariaService.isStarRecipe(stack, caster)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
            return;
        }

        if (recipe.getShape().getPart() instanceof DistantSeaOfFrostShape) {
            // While a frost instance is active, the cast passes through unchanged and no cooldown
            // check is made.
            if (DistantSeaOfFrostService.hasActive(caster)) {
                if (caster.m_36335_().m_41519_(stack.m_41720_())) {
                    return;
                }
                return;
            }
            // Where m_5776_ reports true, the client-side cooldown is checked. For a ServerPlayer
            // the server-side rejectIfCoolingDown is checked. Both paths end in a return, so frost
            // recipes never reach the shape checks below.
            if (world.m_5776_() && PrivateSpellCooldownService.isClientCoolingDown(recipe)) {
                OffFieldCancellation.markCancelled();
                cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
                return;
            }
            if (caster instanceof ServerPlayer serverPlayer
                    && PrivateSpellCooldownService.rejectIfCoolingDown(serverPlayer, recipe)) {
                OffFieldCancellation.markCancelled();
                cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
            }
            return;
        }

        if (recipe.getShape().getPart() instanceof StormShape
                && caster instanceof ServerPlayer serverPlayer
                && OffFieldCastService.isStormSpecialCoolingDown(serverPlayer)) {
            OffFieldCancellation.markCancelled();
            // Remaining ticks rounded up to whole seconds, at least one
            int seconds = Math.max(1, (int) ((OffFieldCastService.stormSpecialRemainingForMessage(serverPlayer) + 19L) / 20L));
            // With 21 ticks left, (21+19)/20 gives 2 seconds. With 0 ticks it gives 0, which
            // Math.max raises to 1.
            caster.m_5661_(Component.m_237110_("message.mia.storm.in_special_cd", seconds), true);
            cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
            return;
        }

        // Casting Court of Bliss again while it is active dismisses it and counts as a successful
        // cast.
        if (recipe.getShape().getPart() instanceof CourtOfBlissShape
                && CourtOfBlissService.cancelIfActive(caster)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.SUCCESS.createResult());
            return;
        }

        // Thundering Symphony follows the same toggle rule as Court of Bliss.
        if (recipe.getShape().getPart() instanceof ThunderingSymphonyShape
                && ThunderingSymphonyService.cancelIfActive(caster)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.SUCCESS.createResult());
            return;
        }

        // Only Water Mirror recipes go on to the checks below. Any other shape casts normally.
        if (!(recipe.getShape().getPart() instanceof WaterMirrorShape)) {
            return;
        }

        // Curio casts of Water Mirror are always refused. The message is sent only where m_5776_
        // is false, so it is not shown twice.
        if (isCurioCast) {
            OffFieldCancellation.markCancelled();
            if (!world.m_5776_()) {
                caster.m_5661_(Component.m_237115_("message.mia.water_mirror.curio_unsupported"), true);
            }
            cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
            return;
        }

        // Dismissing an active mirror comes before the dimension and cooldown checks, so a
        // cooldown never blocks turning the mirror off.
        if (WaterMirrorService.cancelIfActive(caster)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.SUCCESS.createResult());
            return;
        }

        // The dimension-occupied check comes before the private cooldown check, so an occupied
        // dimension refuses the cast whether or not the spell is cooling down.
        if (caster instanceof ServerPlayer serverPlayer
                && WaterMirrorService.rejectIfDimensionOccupied(serverPlayer)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
            return;
        }

        if (caster instanceof ServerPlayer serverPlayer
                && PrivateSpellCooldownService.rejectIfCoolingDown(serverPlayer, recipe)) {
            OffFieldCancellation.markCancelled();
            cir.setReturnValue(SpellCastingResultCode.CANCELED_BY_EVENT.createResult());
        }
    }

    /**
     * An item implementing ICanContainSpell chooses its own selected spell for this caster. Any
     * other item is read as a recipe from the stack's m_41784_ tag. The PlayerCast checks and both
     * refund wrappers resolve the spell here.
     */
    @Unique
    private static ISpellDefinition mia$resolveSelectedSpell(ItemStack stack, Player caster) {
        if (stack.m_41720_() instanceof ICanContainSpell container) {
            return container.getSpell(stack, caster);
        }
        return SpellRecipe.fromNBT(stack.m_41784_());
    }

    // A freshly accepted star cast skips channeling and fires at once
    @ModifyExpressionValue(
            method = "Affect(Lnet/minecraft/world/item/ItemStack;Lcom/mna/api/spells/base/ISpellDefinition;Lnet/minecraft/world/level/Level;Lcom/mna/api/spells/targeting/SpellSource;Lcom/mna/api/spells/targeting/SpellTarget;Lcom/mna/api/spells/targeting/SpellContext;)Lcom/mna/api/spells/SpellCastingResult;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/api/spells/parts/Shape;isChanneled()Z"),
            require = 1)
    private static boolean mia$makeFirstStarCastInstant(boolean original) {
        // consumeFirstCastAccepted is called on every pass. When it returns true, isChanneled
        // reads as false for that one Affect call. With require set to 1, loading fails if the
        // isChanneled call cannot be found.
        return StarOfCalvariaService.consumeFirstCastAccepted() ? false : original;
    }

    /**
     * This targets the setCooldown overload that takes a spell definition. consumeCancelled both
     * reads and clears the mark, so one cancelled cast skips exactly one cooldown.
     */
    @Inject(
            method = "setCooldown(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;Lcom/mna/api/spells/base/ISpellDefinition;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void mia$skipCurioOffFieldCancellationCooldown(ItemStack stack, Player caster, ISpellDefinition spell, CallbackInfo ci) {
        if (OffFieldCancellation.consumeCancelled()) {
            ci.cancel();
        }
    }

    /**
     * For an EnchantedVellum, fromNBT is given the vellum's spell compound for this player instead
     * of the stack's root tag, so the duration-based cooldown looks up that spell. Other items
     * keep the root tag.
     */
    @WrapOperation(
            method = "setCooldown(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/spells/crafting/SpellRecipe;fromNBT(Lnet/minecraft/nbt/CompoundTag;)Lcom/mna/spells/crafting/SpellRecipe;"),
            require = 1)
    private static SpellRecipe mia$resolveSelectedSpellForCooldown(CompoundTag rootTag, Operation<SpellRecipe> original,
                                                                   ItemStack stack, Player player, int durationInTicks) {
        if ((Object) stack.m_41720_() instanceof EnchantedVellum container) {
            return original.call(container.getSpellCompound(stack, player));
        }
        return original.call(rootTag);
    }

    /**
     * With require set to 2, both consume calls in PlayerCast must be wrapped or loading fails. A
     * mana-free star cast skips the payment entirely because original is never called.
     */
    @WrapOperation(
            method = "PlayerCast",
            at = @At(
                    value = "INVOKE",
                    target = CONSUME_CASTING_RESOURCE),
            require = 2
    )
    private static void mia$refundFaeryEyeAfterInitialCastPayment(
            ICastingResource resource, LivingEntity resourceCaster, float manaCost,
            Operation<Void> original, ItemStack stack, Player caster, InteractionHand hand,
            Vec3 casterPosition, Vec3 casterLook, Level world, boolean consumeMana, boolean isCurioCast) {
        if (StarOfCalvariaService.isManaFreeCast(caster, stack)) {
            return;
        }

        // The refund is based on the amount actually removed, not on manaCost. For example, 50
        // before and 38 after gives 12.
        float amountBefore = resource.getAmount();
        original.call(resource, resourceCaster, manaCost);
        float manaConsumed = mia$positiveResourceDelta(amountBefore, resource.getAmount());
        FaeryEyeManaRefund.refund(caster, mia$resolveSelectedSpell(stack, caster), resource, manaConsumed);
    }

    /**
     * Applies the same skip-or-refund rule to each channeled payment, using the player and stack
     * passed to consumeChanneledMana.
     */
    @WrapOperation(
            method = "consumeChanneledMana",
            at = @At(
                    value = "INVOKE",
                    target = CONSUME_CASTING_RESOURCE)
    )
    private static void mia$refundFaeryEyeAfterChannelPayment(
            ICastingResource resource, LivingEntity resourceCaster, float manaCost,
            Operation<Void> original, Player player, ItemStack stack) {
        if (StarOfCalvariaService.isManaFreeCast(player, stack)) {
            return;
        }

        float amountBefore = resource.getAmount();
        original.call(resource, resourceCaster, manaCost);
        float manaConsumed = mia$positiveResourceDelta(amountBefore, resource.getAmount());
        FaeryEyeManaRefund.refund(player, mia$resolveSelectedSpell(stack, player), resource, manaConsumed);
    }

    /**
     * When the star is ready and the recipe is the star, the mana check passes without asking the
     * resource. Otherwise the original hasEnough decides.
     */
    @WrapOperation(
            method = "PlayerCast",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/api/capabilities/resource/ICastingResource;hasEnough(Lnet/minecraft/world/entity/LivingEntity;F)Z"),
            require = 1)
    private static boolean mia$allowManaFreeStarRelease(ICastingResource resource, LivingEntity resourceCaster,
                                                        float manaCost, Operation<Boolean> original,
                                                        ItemStack stack, Player caster, InteractionHand hand,
                                                        Vec3 casterPosition, Vec3 casterLook, Level world,
                                                        boolean consumeMana, boolean isCurioCast) {
        return StarOfCalvariaService.isReady(caster) && StarOfCalvariaService.isStarRecipe(stack, caster)
                ? true
                : original.call(resource, resourceCaster, manaCost);
    }

    /**
     * During star channeling, the channel's mana check passes for the star recipe, matching the
     * payment skip in the channel payment wrapper above.
     */
    @WrapOperation(
            method = "consumeChanneledMana",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/api/capabilities/resource/ICastingResource;hasEnough(Lnet/minecraft/world/entity/LivingEntity;F)Z"),
            require = 1)
    private static boolean mia$allowManaFreeStarChannel(ICastingResource resource, LivingEntity resourceCaster,
                                                        float manaCost, Operation<Boolean> original,
                                                        Player player, ItemStack stack) {
        return StarOfCalvariaService.isChanneling(player) && StarOfCalvariaService.isStarRecipe(stack, player)
                ? true
                : original.call(resource, resourceCaster, manaCost);
    }

    /**
     * Clears the star cast context at each normal return of PlayerCast, so one cast's star state
     * does not carry into the next.
     */
    @Inject(
            method = "PlayerCast",
            at = @At("RETURN"))
    private static void mia$clearStarCastContext(ItemStack stack, Player caster, InteractionHand hand,
                                                 Vec3 casterPosition, Vec3 casterLook, Level world,
                                                 boolean consumeMana, boolean isCurioCast,
                                                 CallbackInfoReturnable<SpellCastingResult> cir) {
        StarOfCalvariaService.clearCastContext();
    }

    @Unique
    private static float mia$positiveResourceDelta(float before, float after) {
        // A non-finite amount on either side gives no refund.
        if (!Float.isFinite(before) || !Float.isFinite(after)) {
            return 0.0F;
        }
        // If the resource grew during the payment, the result is 0 rather than negative. For
        // example, 10 before and 12 after gives 0.
        return Math.max(0.0F, before - after);
    }

    /**
     * Both contexts are pushed before any component is applied, so effects applied inside
     * ApplyComponents see this recipe, source and context.
     */
    @Inject(method = "ApplyComponents", at = @At("HEAD"))
    private static void mia$pushSpellDamageContext(ISpellDefinition recipe, SpellSource source, SpellTarget target,
                                                   SpellContext context,
                                                   CallbackInfoReturnable<HashMap<SpellEffect, ComponentApplicationResult>> cir) {
        SpellApplicationContext.push(source, context);
        SpellDamageContext.push(recipe, source);
    }

    @Inject(method = "ApplyComponents", at = @At("RETURN"))
    private static void mia$clearSpellDamageContext(ISpellDefinition recipe, SpellSource source, SpellTarget target,
                                                    SpellContext context,
                                                    CallbackInfoReturnable<HashMap<SpellEffect, ComponentApplicationResult>> cir) {
        // The contexts are cleared in the reverse order of their pushes. A throw inside
        // ApplyComponents skips this RETURN hook and leaves both contexts set.
        SpellDamageContext.clear();
        SpellApplicationContext.clear();
    }
}
