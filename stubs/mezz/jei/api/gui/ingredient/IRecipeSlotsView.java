// Stand-in for JEI's IRecipeSlotsView (the library can't be had here): only what this mod uses.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
