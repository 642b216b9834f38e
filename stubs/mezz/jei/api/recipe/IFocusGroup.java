// Stand-in for JEI's IFocusGroup (the library can't be had here): only what this mod uses.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
