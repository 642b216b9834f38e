// Stand-in for Minecraft's Potions (the game can't be had here): only the vanilla potions this mod needs.
package net.minecraft.world.item.alchemy;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Potions {
    public static final Potion f_43598_ = vanilla("empty", new Potion());
    public static final Potion f_43602_ = vanilla("awkward", new Potion());

    private static Potion vanilla(String name, Potion potion) {
        ForgeRegistries.POTIONS.register(new ResourceLocation("minecraft", name), potion);
        return potion;
    }
}
