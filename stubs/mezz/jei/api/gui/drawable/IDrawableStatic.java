// Stand-in for JEI's IDrawableStatic (the library can't be had here): only what this mod uses.
package mezz.jei.api.gui.drawable;

public interface IDrawableStatic extends IDrawable {
}
