// Stand-in for Forge's ModFileInfo (the game can't be had here): a present mod file, named by its mod id.
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) { this.modId = modId; }

    @Override
    public String toString() { return "ModFileInfo[" + modId + "]"; }
}
