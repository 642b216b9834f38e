// Stand-in for the magic mod's ChargeableItem (that mod can't be had here): only what this mod uses.
package com.mna.api.items;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item holding mana in its tag ("mana"), up to its capacity. */
public abstract class ChargeableItem extends Item {
    private final float maxMana;

    public ChargeableItem(Item.Properties properties, float maxMana) {
        super(properties);
        this.maxMana = maxMana;
    }

    public float getMaxMana(ItemStack stack) { return maxMana; }

    public float getMana(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0.0F : tag.m_128457_("mana");
    }

    public void setMana(ItemStack stack, float mana) {
        stack.m_41784_().m_128350_("mana", Math.max(0.0F, Math.min(getMaxMana(stack), mana)));
    }

    /** Takes the amount when the item holds that much; false (and nothing taken) otherwise. */
    public boolean consumeMana(ItemStack stack, float amount, @Nullable Player player) {
        float mana = getMana(stack);
        if (mana < amount) return false;
        setMana(stack, mana - amount);
        return true;
    }

    /** The item's own tick while carried; a charge item does nothing on its own. */
    protected void internalInventoryTick(Entity entity, int slot, ItemStack stack, boolean selected) {
    }
}
