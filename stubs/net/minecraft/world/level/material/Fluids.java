// Stand-in for Minecraft's Fluids (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}

    public static final Fluid f_76191_ = new Fluid("empty");
    public static final Fluid f_76193_ = new Fluid("water");
}
