/*
 * Gates relic features on the config flag and on a puzzle box equipped in a Curios slot; a box
 * kept only in the main inventory does not activate them.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.config.MIACommonConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class PuzzleBoxActivation {
    private PuzzleBoxActivation() {}

    public static boolean active(Player player) {
        return MIACommonConfig.PUZZLE_BOX_ENABLED.get() && !PuzzleBoxAccess.equipped(player).m_41619_();
    }

    public static boolean hasRelic(Player player, ResourceLocation relicItemId) {
        return active(player) && PuzzleBoxPlayerData.containsRelic(player, relicItemId);
    }

    public static ItemStack relicStack(Player player, ResourceLocation relicItemId) {
        if (!active(player)) return ItemStack.f_41583_;
        // Scans the nine relic slots in order and returns the first stored stack whose registry
        // key equals relicItemId.
        for (int i = 0; i < 9; i++) {
            ItemStack stored = PuzzleBoxPlayerData.relic(player, i);
            if (!stored.m_41619_()
                    && relicItemId.equals(ForgeRegistries.ITEMS.getKey(stored.m_41720_())))
                return stored;
        }
        return ItemStack.f_41583_;
    }
}
