// Stand-in for Minecraft's AnvilMenu (the game can't be had here): named only as a mixin target.
package net.minecraft.world.inventory;

public abstract class AnvilMenu extends AbstractContainerMenu {
    protected AnvilMenu(MenuType<?> type, int id) { super(type, id); }
}
