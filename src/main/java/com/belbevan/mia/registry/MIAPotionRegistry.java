/*
 * Registers one drinkable potion wrapping the Arsonist's Oil effect, plus a single brewing recipe
 * that produces it. The potion's supplier pulls the effect from MIAEffectRegistry.
 * registerBrewingRecipes calls ARSONISTS_OIL.get(), so it must run after the potion register has
 * fired.
 */
package com.belbevan.mia.registry;

import com.aranaira.magichem.registry.ItemRegistry;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.brewing.BrewingRecipe;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.common.crafting.StrictNBTIngredient;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Player-drunk potions. Brewed via Catalytic Carbon + Awkward Potion using
 * Forge's brewing registry.
 */
public final class MIAPotionRegistry {
    private MIAPotionRegistry() {}

    public static final DeferredRegister<Potion> POTIONS = DeferredRegister.create(ForgeRegistries.POTIONS,
            "mia");

    /**
     * Used as the effect instance's duration, which is counted in ticks.
     */
    private static final int ARSONISTS_OIL_DURATION_TICKS = 3600; // 3 minutes

    /**
     * The effect is resolved inside the supplier, only when the potion register fires, so the
     * effect register must already be populated by then.
     */
    public static final RegistryObject<Potion> ARSONISTS_OIL = POTIONS.register(
            "arsonists_oil", () -> new Potion(
                    new MobEffectInstance(MIAEffectRegistry.ARSONISTS_OIL.get(), ARSONISTS_OIL_DURATION_TICKS)));


    // -- Brewing recipes ---------------------------------------------------

    public static void registerBrewingRecipes() {
        // StrictNBTIngredient matches the input stack's NBT exactly, so only stacks carrying that
        // exact potion tag qualify. The output is built by the same potionStack helper.
        BrewingRecipeRegistry.addRecipe(new BrewingRecipe(
                StrictNBTIngredient.of(potionStack(Potions.f_43602_)),
                Ingredient.m_43927_(new ItemStack(ItemRegistry.CATALYTIC_CARBON.get())),
                potionStack(ARSONISTS_OIL.get())
        ));
    }

    /**
     * Builds a fresh stack of the same base item on each call and attaches the given potion
     * through PotionUtils.
     */
    private static ItemStack potionStack(net.minecraft.world.item.alchemy.Potion potion) {
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), potion);
    }
}
