// Stand-in for Forge's FMLLoader (the game can't be had here): only what this mod uses.
package net.minecraftforge.fml.loading;

public class FMLLoader {
    private static final LoadingModList LIST = new LoadingModList();

    public static LoadingModList getLoadingModList() { return LIST; }
}
