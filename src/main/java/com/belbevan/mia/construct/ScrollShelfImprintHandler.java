/*
 * When a player right-clicks a scroll shelf while holding a stack that ConstructProgramData
 * reports as having arcane or potion data, the handler reads the shelf's 18 slots and builds a
 * construct program from them. It stores that program on the held stack, reports the build counts
 * to the player, and cancels the click.
 */
package com.belbevan.mia.construct;

import com.mna.blocks.tileentities.ScrollShelfTile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScrollShelfImprintHandler {
    private ScrollShelfImprintHandler() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Stops unless m_5776_ on the level is false and m_6144_ on the player is true; both
        // checks run before the stack or the block is read.
        if (event.getLevel().m_5776_() || !event.getEntity().m_6144_()) {
            return;
        }

        ItemStack hat = event.getItemStack();
        if (!ConstructProgramData.hasArcane(hat) && !ConstructProgramData.hasPotion(hat)) {
            return;
        }
        if (!(event.getLevel().m_7702_(event.getPos()) instanceof ScrollShelfTile shelf)) {
            return;
        }

        // A scroll shelf holds 18 slots
        List<ItemStack> slots = new ArrayList<>(18);
        // Slots are read in index order 0 to 17, and that list is what build receives.
        for (int i = 0; i < 18; i++) {
            slots.add(shelf.m_8020_(i));
        }
        ConstructProgramData.BuildResult built = ConstructProgramData.build(event.getLevel(), slots);
        // Overwrites any earlier program on the held stack under the key mia_construct_program.
        hat.m_41784_().m_128365_("mia_construct_program", built.program());

        // The five counts from the build result fill the translation's arguments in this order.
        event.getEntity().m_5661_(Component.m_237110_("message.mia.construct_program.imprinted",
                built.spells(), built.potions(), built.invalid(), built.reagent(), built.blacklisted()), true);
        // Cancelling with SUCCESS keeps the shelf's own right-click handling from running after
        // the imprint.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
