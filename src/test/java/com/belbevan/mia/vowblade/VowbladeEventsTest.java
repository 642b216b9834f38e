/*
 * Exercises the vowblade handlers by posting Forge events by hand: an attribute-modifier event per
 * equipment slot, a tooltip event, and an END-phase player tick. Blades come from blade(), which
 * writes the binding data onto an astro blade stack. VowbladeData.read gives that data back, or
 * null once the binding is gone. The tests check that stored modifiers apply only in the main hand
 * and that a tick unbinds a blade held by anyone other than its assigned owner.
 */
package com.belbevan.mia.vowblade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.google.common.collect.HashMultimap;
import com.mna.items.ItemInit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

/** Vowblade: stored modifiers in the main hand, level tooltip, and unbinding when the wrong player holds it. */
class VowbladeEventsTest {

    /**
     * Writes the owner's id, the blade id, level 2 and one damage-reduction modifier adding 0.1.
     * The tests assert on that level and value.
     */
    static ItemStack blade(ServerPlayer owner, UUID bladeId) {
        ItemStack stack = new ItemStack(ItemInit.ASTRO_BLADE.get());
        VowbladeData.write(stack, owner.m_20148_(), bladeId, 2, List.of(new VowbladeData.ModifierSpec(
                new ResourceLocation("mia", "damage_reduction"), "vow", 0.1D, AttributeModifier.Operation.ADDITION)));
        return stack;
    }

    @Test
    void boundBladeGivesItsModifiersInTheMainHandAndShowsItsLevel() {
        ServerPlayer owner = TestWorld.newPlayer("vow_owner");
        ItemStack stack = blade(owner, UUID.randomUUID());

        // Each event starts with an empty multimap, so anything in it afterward came from the
        // handler.
        ItemAttributeModifierEvent main = new ItemAttributeModifierEvent(stack, EquipmentSlot.MAINHAND, HashMultimap.create());
        MinecraftForge.EVENT_BUS.post(main);
        ItemAttributeModifierEvent off = new ItemAttributeModifierEvent(stack, EquipmentSlot.OFFHAND, HashMultimap.create());
        MinecraftForge.EVENT_BUS.post(off);
        List<Component> tooltip = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, owner, tooltip));

        assertEquals(0.1D, main.getModifiers().get(MIAAttributeRegistry.DAMAGE_REDUCTION.get()).iterator().next().m_22218_());
        assertTrue(off.getModifiers().isEmpty());
        // The level key is accepted in either the rendered string or the component's toString.
        assertTrue(tooltip.stream().anyMatch(line -> line.getString().contains("tooltip.mia.vowblade.level.2")
                || line.toString().contains("tooltip.mia.vowblade.level.2")), tooltip.toString());
    }

    @Test
    void aBladeHeldByAnyoneButItsAssignedOwnerLosesItsBinding() {
        ServerPlayer owner = TestWorld.newPlayer("vow_keeper");
        ServerPlayer thief = TestWorld.newPlayer("vow_thief");
        UUID bladeId = UUID.randomUUID();
        // Only the owner is assigned this blade id. Both stacks carry that id and the owner's id,
        // so only who holds each stack tells them apart.
        VowbladeData.assignBlade(owner, bladeId);
        ItemStack kept = blade(owner, bladeId);
        ItemStack stolen = blade(owner, bladeId);
        owner.m_21008_(InteractionHand.MAIN_HAND, kept);
        thief.m_21008_(InteractionHand.MAIN_HAND, stolen);

        // Each player gets one END-phase tick, the point at which the held blade is checked.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, owner));
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, thief));

        assertEquals(2, VowbladeData.read(kept).level());
        // The thief's stack reads null, its binding removed, while the owner's keeps level 2; only
        // the thief is sent a message.
        assertNull(VowbladeData.read(stolen));
        assertFalse(thief.sentMessages.isEmpty());
        assertTrue(owner.sentMessages.isEmpty());
    }
}
