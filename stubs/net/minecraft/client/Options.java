// Stand-in for Minecraft's Options (the game can't be had here): only what this mod uses.
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
