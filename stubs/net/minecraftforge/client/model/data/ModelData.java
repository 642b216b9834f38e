// Stand-in for Forge's ModelData (the game can't be had here): only what this mod uses.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
