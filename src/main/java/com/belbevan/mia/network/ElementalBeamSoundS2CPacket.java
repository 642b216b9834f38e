/*
 * Carries the position, volume and pitch of a beam sound to the client, where
 * ElementalBeamClient.playBeamSound runs on the main thread. The position uses the 24-byte vector
 * helpers from ElementalBeamS2CPacket, so the whole payload is 32 bytes.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.ElementalBeamClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ElementalBeamSoundS2CPacket(Vec3 position, float volume, float pitch) {
    public static void encode(ElementalBeamSoundS2CPacket packet, FriendlyByteBuf buffer) {
        ElementalBeamS2CPacket.writeVec(buffer, packet.position);
        buffer.writeFloat(packet.volume);
        buffer.writeFloat(packet.pitch);
    }

    public static ElementalBeamSoundS2CPacket decode(FriendlyByteBuf buffer) {
        return new ElementalBeamSoundS2CPacket(ElementalBeamS2CPacket.readVec(buffer),
                buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(ElementalBeamSoundS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued for the main thread and runs only on the client, which keeps the
        // client class off a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ElementalBeamClient.playBeamSound(packet)));
        context.setPacketHandled(true);
    }
}
