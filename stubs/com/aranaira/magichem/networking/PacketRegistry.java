// Stand-in for MagiChem's PacketRegistry, its network channel (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.networking;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketRegistry {
    private static final String PROTOCOL = "1";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("magichem", "messages"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    static {
        CHANNEL.registerMessage(0, DeviceRecipeSyncDataC2SPacket.class, DeviceRecipeSyncDataC2SPacket::toBytes,
                DeviceRecipeSyncDataC2SPacket::new, DeviceRecipeSyncDataC2SPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static <MSG> void sendToServer(MSG message) {
        CHANNEL.sendToServer(message);
    }
}
