// Stand-in for Curios' ICurioStacksHandler (that mod can't be had here): only what this mod uses.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
}
