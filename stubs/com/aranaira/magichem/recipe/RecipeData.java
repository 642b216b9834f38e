// Stand-in for MagiChem's recipe JSON/NBT reading, shared by its recipe serializers (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class RecipeData {
    private RecipeData() {
    }

    static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) throw new JsonSyntaxException("Unknown item '" + id + "'");
        return item;
    }

    // {"item": "ns:id", "count": n}; an absent object gives an empty stack.
    static ItemStack stack(JsonObject json, String key) {
        if (json == null || !json.has(key)) return ItemStack.f_41583_;
        JsonObject object = json.getAsJsonObject(key);
        int count = object.has("count") ? object.get("count").getAsInt() : 1;
        return new ItemStack(item(object.get("item").getAsString()), count);
    }

    static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    static CompoundTag save(ItemStack stack) {
        return stack.m_41739_(new CompoundTag());
    }

    static ItemStack load(CompoundTag tag) {
        return ItemStack.m_41712_(tag);
    }

    static ListTag saveAll(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) list.add(save(stack));
        return list;
    }

    static List<ItemStack> loadAll(ListTag list) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) stacks.add(load(list.m_128728_(i)));
        return stacks;
    }
}
