// Stand-in for Minecraft's EnchantmentHelper (the game can't be had here): enchantments kept in the item tag.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantmentHelper {
    private static String listKey(ItemStack stack) { return stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments"; }

    private static ListTag list(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? new ListTag() : tag.m_128437_(key, 10);
    }

    private static Map<Enchantment, Integer> read(ListTag list) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment != null) result.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
        }
        return result;
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) { return read(list(stack, listKey(stack))); }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            ResourceLocation id = e.getKey() == null ? null : ForgeRegistries.ENCHANTMENTS.getKey(e.getKey());
            if (id == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id.toString());
            entry.m_128376_("lvl", (short) (int) e.getValue());
            list.add(entry);
        }
        // For an enchanted book this replaces StoredEnchantments, and an empty map removes it.
        // Minecraft instead merges into the book's stored list, keeping the higher level, and on
        // an empty map removes Enchantments.
        if (list.isEmpty()) stack.m_41749_(listKey(stack));
        else stack.m_41784_().m_128365_(listKey(stack), list);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        return read(list(stack, "Enchantments")).getOrDefault(enchantment, 0);
    }

    public static float m_44833_(ItemStack stack, MobType type) {
        float bonus = 0.0F;
        for (Map.Entry<Enchantment, Integer> e : read(list(stack, "Enchantments")).entrySet()) bonus += e.getKey().m_7335_(e.getValue(), type);
        return bonus;
    }
}
