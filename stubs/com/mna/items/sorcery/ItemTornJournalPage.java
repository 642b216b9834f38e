// Stand-in for the magic mod's ItemTornJournalPage (that mod can't be had here): only what this mod uses.
package com.mna.items.sorcery;

import com.mna.Registries;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.api.spells.parts.Shape;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A thesis page naming one spell part (its id under "component"). */
public class ItemTornJournalPage extends Item {
    public ItemTornJournalPage(Item.Properties properties) {
        super(properties);
    }

    public void setComponent(ItemStack stack, ISpellComponent component) {
        stack.m_41784_().m_128359_("component", String.valueOf(component.getRegistryName()));
    }

    @Nullable
    public ISpellComponent getComponent(ItemStack stack) {
        if (stack.m_41783_() == null || !stack.m_41783_().m_128441_("component")) return null;
        ResourceLocation id = new ResourceLocation(stack.m_41783_().m_128461_("component"));
        Shape shape = Registries.Shape.get().getValue(id);
        return shape != null ? shape : Registries.SpellEffect.get().getValue(id);
    }
}
