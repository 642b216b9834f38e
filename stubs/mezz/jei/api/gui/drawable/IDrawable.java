// Stand-in for JEI's IDrawable (the library can't be had here): only what this mod uses.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
