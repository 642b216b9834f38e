/*
 * Forge event handlers that apply a bound blade's stored data. Its modifiers are added only for
 * the main hand, and the tooltip gets a level line. The player's blade assignment is copied when
 * the player object is cloned. Each END-phase player tick clears the binding from a held blade
 * that does not match the holder and the holder's assigned blade.
 */
package com.belbevan.mia.vowblade;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VowbladeEvents {
    private VowbladeEvents() {
    }

    @SubscribeEvent
    public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
        // Other slots get no modifiers, so the blade's bonuses apply only while it is held in the
        // main hand.
        if (event.getSlotType() != EquipmentSlot.MAINHAND) {
            return;
        }
        VowbladeData.Data data = VowbladeData.read(event.getItemStack());
        if (data == null) {
            return;
        }
        for (VowbladeData.Modifier modifier : data.modifiers()) {
            // Ids that are not in the attribute registry are skipped without error.
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(modifier.attributeId());
            if (attribute != null) {
                // The stored UUID is reused, so the same blade gives the same modifier identity
                // every time this event fires.
                event.addModifier(attribute, new AttributeModifier(modifier.uuid(), modifier.name(), modifier.amount(), modifier.operation()));
            }
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        VowbladeData.Data data = VowbladeData.read(event.getItemStack());
        if (data != null) {
            // The translation key depends on the level; for example, level 3 gives
            // "tooltip.mia.vowblade.level.3".
            event.getToolTip().add(Component.m_237115_("tooltip.mia.vowblade.level." + data.level()).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Carries the blade assignment onto the new player object so the tick check below still
        // finds it.
        VowbladeData.copyAssignment(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        Player player = event.player;
        ItemStack held = player.m_21205_();
        // Only stacks carrying the blade compound are checked; a compound that read rejects also
        // counts as a mismatch and is cleared.
        if (!VowbladeData.hasRoot(held)) {
            return;
        }
        VowbladeData.Data data = VowbladeData.read(held);
        UUID assigned = VowbladeData.assignedBlade(player);
        // A blade held by anyone but its owner, or not the owner's assigned blade, loses its binding
        if (data == null || assigned == null || !data.owner().equals(player.m_20148_()) || !data.blade().equals(assigned)) {
            VowbladeData.clear(held);
            // Tells the holder each time a binding is removed; the cleared stack has no root after
            // this, so later ticks stop at the check above.
            player.m_213846_(Component.m_237115_("feedback.ritual.resonant_heart.unbound"));
        }
    }
}
