// Stand-in for Minecraft's DamageType (the game can't be had here): only what this mod uses.
package net.minecraft.world.damagesource;

public class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    @Override
    public String toString() { return "DamageType[" + msgId + ", exhaustion=" + exhaustion + "]"; }
}
