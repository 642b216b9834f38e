// Stand-in for Minecraft's LocalPlayer (the game can't be had here): only what this mod uses.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player; the host builds it (plumbing constructor). */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}
