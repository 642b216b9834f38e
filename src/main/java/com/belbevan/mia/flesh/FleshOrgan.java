/*
 * Lists the four sublimation organs and pairs each one with a string id and a registered item. The
 * id also builds a namespaced resource location, and item stacks can be mapped back to their
 * organ.
 */
package com.belbevan.mia.flesh;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.registry.ItemRegistry;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

public enum FleshOrgan {
    PURGATORIAL_BLOOD("purgatorial_blood", ItemRegistry.PURGATORIAL_BLOOD),
    LICH_MARROW("lich_marrow", ItemRegistry.LICH_MARROW),
    ARCANE_BRAIN("arcane_brain", ItemRegistry.ARCANE_BRAIN),
    FAERY_EYE("faery_eye", ItemRegistry.FAERY_EYE);

    private final String id;
    /**
     * This is kept as a registry handle and resolved on every item() call, so the item does not
     * have to exist when the enum constants are created.
     */
    private final RegistryObject<Item> item;

    FleshOrgan(String id, RegistryObject<Item> item) {
        this.id = id;
        this.item = item;
    }

    public String id() {
        return id;
    }

    public ResourceLocation location() {
        return MnAIntegratedAdventures.id(id);
    }

    public Item item() {
        return item.get();
    }

    public boolean matches(ItemStack stack) {
        return stack.m_150930_(item());
    }

    @Nullable
    public static FleshOrgan fromStack(ItemStack stack) {
        for (FleshOrgan organ : values()) {
            if (organ.matches(stack)) {
                return organ;
            }
        }
        return null;
    }
}
