// Stand-in for Forge's ICondition (the game can't be had here): only what this mod uses.
package net.minecraftforge.common.crafting.conditions;

public interface ICondition {
    /** What conditions may consult while data loads; the stand-in has nothing beyond the registries. */
    interface IContext {
        IContext EMPTY = new IContext() {};
    }
}
