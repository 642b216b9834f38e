/*
 * Builds the root mia command on the Forge event bus and hangs the puzzle-box, magic-organ and
 * spell subtrees beneath it, so all of them share the one mia prefix.
 */
package com.belbevan.mia.command;

import com.belbevan.mia.flesh.MagicOrganCommands;
import com.belbevan.mia.puzzlebox.PuzzleBoxCommands;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MIACommands {
    private MIACommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> mia = Commands.m_82127_("mia");

        mia.then(PuzzleBoxCommands.register());
        mia.then(MagicOrganCommands.register());
        mia.then(SpellCommands.register());

        // Registration comes after every then call, because the dispatcher takes the tree as it
        // stands and branches added afterwards would not be attached.
        event.getDispatcher().register(mia);
    }
}
