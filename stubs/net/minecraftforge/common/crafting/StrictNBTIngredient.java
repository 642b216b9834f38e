// Stand-in for Forge's StrictNBTIngredient (the game can't be had here): matches a stack by item and exact tag.
package net.minecraftforge.common.crafting;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class StrictNBTIngredient extends Ingredient {
    private final ItemStack stack;

    protected StrictNBTIngredient(ItemStack stack) {
        super(new ItemStack[] {stack});
        this.stack = stack;
    }

    public static StrictNBTIngredient of(ItemStack stack) { return new StrictNBTIngredient(stack.m_41777_()); }

    @Override public boolean test(@Nullable ItemStack input) {
        return input != null && input.m_150930_(stack.m_41720_()) && Objects.equals(stack.m_41783_(), input.m_41783_());
    }
}
