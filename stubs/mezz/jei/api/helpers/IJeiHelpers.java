// Stand-in for JEI's IJeiHelpers (the library can't be had here): only what this mod uses.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
