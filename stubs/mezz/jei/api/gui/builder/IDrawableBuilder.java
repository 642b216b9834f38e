// Stand-in for JEI's IDrawableBuilder (the library can't be had here): only what this mod uses.
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.drawable.IDrawableStatic;

public interface IDrawableBuilder {
    IDrawableBuilder setTextureSize(int width, int height);

    IDrawableStatic build();
}
