// Stand-in for Forge's ForgeHooks (the game can't be had here): only what this mod uses.
package net.minecraftforge.common;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeHooks {
    private static final ResourceLocation LOOTING = new ResourceLocation("minecraft", "looting");

    /** The killer's Looting level on its main-hand item (0 for no living killer). */
    public static int getLootingLevel(Entity target, @Nullable Entity killer, @Nullable DamageSource cause) {
        if (!(killer instanceof LivingEntity living)) return 0;
        for (Map.Entry<Enchantment, Integer> e : EnchantmentHelper.m_44831_(living.m_21205_()).entrySet())
            if (LOOTING.equals(ForgeRegistries.ENCHANTMENTS.getKey(e.getKey()))) return e.getValue();
        return 0;
    }
}
