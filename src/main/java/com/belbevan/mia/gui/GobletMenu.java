/*
 * Runs a one-slot container menu for a goblet held in one hand. The server factory fills slot 0
 * with crimson droplets matching the goblet's stored droplet count. The buffer constructor builds
 * the other side with an unfilled container and the hand read from the data. After every click,
 * every quick move and the m_6877_ path, syncToGoblet writes the slot's droplet count back into
 * the goblet, but only while it is a goblet with zero blood. m_6875_ keeps the menu open only
 * while that goblet stays in the hand.
 */
package com.belbevan.mia.gui;

import com.belbevan.mia.item.GobletItem;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.MenuRegistry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class GobletMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    /**
     * 204 is the 114-high goblet panel plus the 90-high inventory strip that GobletScreen stacks
     * below it.
     */
    public static final int HEIGHT = 204;
    public static final int PANEL_X = 35;
    public static final int INPUT_X = 81;
    public static final int INPUT_Y = 24;

    /**
     * 122 is 8 below the 114-high panel, so the three inventory rows sit at y 122, 140 and 158.
     */
    private static final int INVENTORY_Y = 122;
    private static final int HOTBAR_Y = 180;

    private final InteractionHand hand;
    private final Container input;
    /**
     * On the buffer side this is ItemStack.f_41583_, so syncToGoblet and m_6875_ fall back to
     * whatever the hand holds.
     */
    private final ItemStack openedGoblet;

    public GobletMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, new SimpleContainer(1), data.m_130066_(InteractionHand.class), ItemStack.f_41583_);
    }

    private GobletMenu(int id, Inventory inventory, Container input, InteractionHand hand, ItemStack openedGoblet) {
        super(MenuRegistry.GOBLET_MENU.get(), id);
        this.hand = hand;
        this.input = input;
        this.openedGoblet = openedGoblet;
        // The droplet slot is added first, so it is index 0, which m_7648_ depends on; player
        // slots follow at 1 to 36.
        m_38897_(new DropletSlot(input, 0, INPUT_X, INPUT_Y));
        addPlayerInventory(inventory);
    }

    public static GobletMenu server(int id, Inventory inventory, InteractionHand hand) {
        ItemStack goblet = inventory.f_35978_.m_21120_(hand);
        SimpleContainer input = new SimpleContainer(1);
        int droplets = GobletItem.getDropletCount(goblet);
        // A count of 0 or less leaves the slot unfilled.
        if (droplets > 0) {
            input.m_6836_(0, new ItemStack(ItemRegistry.CRIMSON_DROPLET.get(), droplets));
        }
        return new GobletMenu(id, inventory, input, hand, goblet);
    }

    private void addPlayerInventory(Inventory inventory) {
        // Rows use inventory indices 9 to 35 (column + row*9 + 9), and the hotbar below uses 0 to
        // 8. For example, row 2, column 8 is index 35 at x 152, y 158.
        for (int row = 0; row < 3; ++row)
            for (int column = 0; column < 9; ++column)
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, INVENTORY_Y + row * 18));
        for (int column = 0; column < 9; ++column)
            m_38897_(new Slot(inventory, column, 8 + column * 18, HOTBAR_Y));
    }

    private void syncToGoblet(Player player) {
        if (player.m_9236_().m_5776_()) return;
        // The goblet is chosen here, and the item and blood checks below are repeated on every
        // call. A slot change made while the goblet holds blood is therefore never written back.
        ItemStack goblet = openedGoblet.m_41619_() ? player.m_21120_(hand) : openedGoblet;
        if (goblet.m_150930_(ItemRegistry.GOBLET.get()) && GobletItem.getBlood(goblet) == 0)
        {
            ItemStack droplets = input.m_8020_(0);
            // Anything other than droplets in the slot, including an unfilled slot, stores 0. Five
            // droplets store 5.
            GobletItem.setDropletCount(goblet, droplets.m_150930_(ItemRegistry.CRIMSON_DROPLET.get()) ? droplets.m_41613_() : 0);
        }
    }

    @Override
    public void m_6877_(Player player) {
        // The sync runs before the base call, so it reads the slot contents as they stand when
        // m_6877_ is reached.
        syncToGoblet(player);
        super.m_6877_(player);
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // The base click runs first, so the count written to the goblet reflects the result of the
        // click.
        super.m_150399_(slotId, button, clickType, player);
        syncToGoblet(player);
    }

    @Override
    public boolean m_6875_(Player player) {
        ItemStack current = player.m_21120_(hand);
        return current.m_150930_(ItemRegistry.GOBLET.get())
                && GobletItem.getBlood(current) == 0
                && (openedGoblet.m_41619_() || current == openedGoblet);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Slot 0 is moved into every player slot (1 to the end) with the last flag true. Any other
        // slot is moved only into slot 0. When m_38903_ reports false, the stack is returned as
        // f_41583_ without syncing.
        if (index == 0) {
            if (!m_38903_(stack, 1, f_38839_.size(), true)) return ItemStack.f_41583_;
        }
        else if (!m_38903_(stack, 0, 1, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        syncToGoblet(player);
        // Returns the copy taken before the move, not the remaining stack.
        return original;
    }

    /**
     * Its m_5857_ admits only crimson droplets, and its m_6641_ caps the slot at 16.
     */
    private static final class DropletSlot extends Slot {
        private DropletSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return stack.m_150930_(ItemRegistry.CRIMSON_DROPLET.get());
        }

        @Override
        public int m_6641_() {
            return 16;
        }
    }
}
