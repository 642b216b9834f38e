/*
 * Sends a caster's Blade Mill state to the client. The state holds an active flag, the footprint
 * size, a visual seed and the game time it was activated. Encode writes the six components in
 * declaration order and decode reads them back in the same order. The handle method queues the
 * update to BladeMillRenderer on the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.BladeMillRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Synchronizes the current Blade Mill footprint to the client.
 */
public record BladeMillStateS2CPacket(
        UUID casterId,
        boolean active,
        float width,
        float height,
        long visualSeed,
        long activationGameTime) {
    /**
     * Builds an off-state packet for the caster. The flag is false and the size, seed and
     * activation time are all zero.
     */
    public static BladeMillStateS2CPacket inactive(UUID casterId) {
        return new BladeMillStateS2CPacket(casterId, false, 0F, 0F, 0L, 0L);
    }

    public static void encode(BladeMillStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.casterId);
        buffer.writeBoolean(packet.active);
        buffer.writeFloat(packet.width);
        buffer.writeFloat(packet.height);
        buffer.writeLong(packet.visualSeed);
        buffer.writeLong(packet.activationGameTime);
    }

    public static BladeMillStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new BladeMillStateS2CPacket(buffer.m_130259_(), buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat(), buffer.readLong(),
                buffer.readLong());
    }

    /**
     * Queueing the update, plus the client-only dist check, makes sure the renderer is updated on
     * the main thread. It also keeps the renderer from being touched on a server.
     */
    public static void handle(BladeMillStateS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BladeMillRenderer.update(packet)));
        context.setPacketHandled(true);
    }
}
