/*
 * Handles a client's choice of summon recipe. The server runs the handling on its main thread. The
 * choice is committed only if the sender's current menu is a CodexSummonMenu and the codex stack
 * passes its check. The recipe must also exist and the player must have its wisdom. After the
 * commit, the player's inventory and both menu fields get follow-up calls.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.gui.CodexSummonMenu;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.util.WisdomUnlocks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record SelectSummonC2SPacket(ResourceLocation recipeId) {
    public static void encode(SelectSummonC2SPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.recipeId);
    }

    public static SelectSummonC2SPacket decode(FriendlyByteBuf buf) {
        return new SelectSummonC2SPacket(buf.m_130281_());
    }

    public static void handle(SelectSummonC2SPacket packet,
                              Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Each early return drops the request silently. The packet is still marked handled below.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (!(player.f_36096_ instanceof CodexSummonMenu menu)) {
                return;
            }
            ItemStack codexStack = menu.getCodexStack(player);
            // If the check on the codex stack succeeds, the selection stops here.
            if (codexStack.m_41619_()) {
                return;
            }

            // Server-side validation: recipe must exist and player must have the
            // required wisdom.
            SummonEntryRecipe recipe = SummonEntryRecipe.find(player.m_9236_(), packet.recipeId);
            if (recipe == null || !WisdomUnlocks.hasWisdom(player, recipe.getWisdom())) {
                return;
            }

            // The commit happens only after every check has passed, so a rejected id never reaches
            // the menu.
            menu.commitSelection(player, packet.recipeId);
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        });
        context.setPacketHandled(true);
    }
}
