// Stand-in for Curios' IDynamicStackHandler (that mod can't be had here): only what this mod uses.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
