/*
 * Hooks the skywrath altar's fulmination craft so that the result and the dropped remainder can
 * keep the held item's NBT. The recipe result is passed, together with heldItem, to
 * MagiChemFulminationNbtSupport.createResult. The ItemStack argument of the remainder's ItemEntity
 * is replaced whenever the recipe has a preservation source.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.SkywrathAltarBlockEntity;
import com.aranaira.magichem.recipe.FulminationRecipe;
import com.belbevan.mia.compat.MagiChemFulminationNbtSupport;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = SkywrathAltarBlockEntity.class, priority = 1100, remap = false)
public class MagiChemSkywrathAltarNbtPreservationMixin {
	@Shadow private ItemStack heldItem;

	@WrapOperation(method = "craftItem", at = @At(value = "INVOKE",
			target = "Lcom/aranaira/magichem/recipe/FulminationRecipe;getResult()Lnet/minecraft/world/item/ItemStack;"))
	private ItemStack mia$createFulminationResult(final FulminationRecipe recipe,
												  final Operation<ItemStack> original) {
		return MagiChemFulminationNbtSupport.createResult(recipe, original.call(recipe), heldItem);
	}

	@ModifyArg(method = "craftItem", at = @At(value = "INVOKE", remap = true,
			target = "Lnet/minecraft/world/entity/item/ItemEntity;<init>(Lnet/minecraft/world/level/Level;"
					  + "DDDLnet/minecraft/world/item/ItemStack;DDD)V"), index = 4)
	private ItemStack mia$preserveRemainderNbt(final ItemStack remainder) {
		// The recipe is looked up again from the held item because @ModifyArg receives only the
		// argument. Without a preservation source the remainder passes through unchanged.
		// Otherwise the remainder is rebuilt from heldItem through m_255036_ using the remainder's
		// count, so it carries heldItem's data.
		final FulminationRecipe recipe =
				  FulminationRecipe.getFulminationRecipe(((SkywrathAltarBlockEntity) (Object) this).m_58904_(),
							 heldItem.m_41720_());
		return RecipeNbtPreservation.getSource(recipe) != null ? heldItem.m_255036_(remainder.m_41613_())
				  : remainder;
	}
}
