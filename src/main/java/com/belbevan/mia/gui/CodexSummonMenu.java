/*
 * Drives a menu with no item slots that is tied to a summon codex held in one hand. The buffer
 * constructor reads the hand, an optional selection and then wisdom, so the sender must write them
 * in that order. commitSelection writes the chosen id into the held codex stack and then mirrors
 * it in this menu, and the menu stays open only while that hand still holds a codex.
 */
package com.belbevan.mia.gui;

import com.belbevan.mia.item.CodexSummonItem;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.MenuRegistry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class CodexSummonMenu extends AbstractContainerMenu {
	private final Inventory playerInventory;
	private final InteractionHand hand;
	private ResourceLocation nbtSelectedSummon;
	private final int wisdom;

	public CodexSummonMenu(int id, Inventory inventory, FriendlyByteBuf extraData) {
		this(id, inventory, extraData.m_130066_(InteractionHand.class), readSelection(extraData), extraData.m_130242_());
	}

	public CodexSummonMenu(int id, Inventory inventory, InteractionHand hand, @Nullable ResourceLocation selected, int wisdom) {
		super((MenuType<?>) MenuRegistry.CODEX_SUMMON_MENU.get(), id);
		this.playerInventory = inventory;
		this.hand = hand;
		this.nbtSelectedSummon = selected;
		this.wisdom = wisdom;
	}

	private static ResourceLocation readSelection(FriendlyByteBuf buf) {
		// A boolean flag comes first, and false yields null for no selection, with no id read
		// after it.
		return buf.readBoolean() ? buf.m_130281_() : null;
	}

	@Nullable
	public ResourceLocation getNbtSelectedSummon() {
		return nbtSelectedSummon;
	}

	public void setNbtSelectedSummon(ResourceLocation id) {
		this.nbtSelectedSummon = id;
	}

	public int getWisdom() {
		return wisdom;
	}

	public ItemStack getCodexStack(Player player) {
		ItemStack stack = player.m_21120_(hand);
		// Returns the empty stack when the hand holds anything else, which m_6875_ and
		// commitSelection treat as the codex being gone.
		return stack.m_150930_(ItemRegistry.CODEX_SUMMON.get()) ? stack : ItemStack.f_41583_;
	}

	@Override
	public boolean m_6875_(Player player) {
		return !getCodexStack(player).m_41619_();
	}

	@Override
	public ItemStack m_7648_(Player player, int index) {
		// Always returns the empty stack, so no item is moved on this path.
		return ItemStack.f_41583_;
	}

	public void commitSelection(Player player, ResourceLocation id) {
		ItemStack stack = getCodexStack(player);
		// Returns before touching the field, so the menu never shows a selection the codex stack
		// did not receive.
		if (stack.m_41619_()) {
			return;
		}
		CodexSummonItem.setSelectedSummon(stack, id);
		setNbtSelectedSummon(id);
	}
}
