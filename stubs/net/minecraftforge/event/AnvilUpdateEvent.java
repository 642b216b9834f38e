// Stand-in for Forge's AnvilUpdateEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class AnvilUpdateEvent extends Event {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    private final Player player;
    private ItemStack output;
    /**
     * Unlike Forge, cost and materialCost have no getters or setters here, so a handler can change
     * only the output.
     */
    private long cost;
    private int materialCost;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.player = player;
        this.output = ItemStack.f_41583_;
        this.cost = cost;
    }

    @Override public boolean isCancelable() { return true; }

    public ItemStack getLeft() { return left; }
    public ItemStack getRight() { return right; }
    @Nullable public String getName() { return name; }
    public Player getPlayer() { return player; }
    public ItemStack getOutput() { return output; }
    public void setOutput(ItemStack output) { this.output = output; }
}
