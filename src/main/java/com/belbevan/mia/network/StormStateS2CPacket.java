/*
 * Sends a caster's storm state to the client. The state holds an active flag, the spell data as an
 * NBT compound, and the width and height. Encode and decode handle these five components in
 * declaration order. The handle method passes the packet to OffFieldParticleClient.updateStorm on
 * the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.OffFieldParticleClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Synchronizes a caster's storm state and size to the client. */
public record StormStateS2CPacket(UUID casterId, boolean active, CompoundTag spell,
                                  float width, float height) {
    /**
     * If the spell tag is null, it is replaced with an empty CompoundTag. This means encode always
     * writes a tag, including for decoded packets.
     */
    public StormStateS2CPacket {
        spell = spell == null ? new CompoundTag() : spell.m_6426_();
    }

    /**
     * The inactive form has an empty spell tag and a size of zero.
     */
    public static StormStateS2CPacket inactive(UUID casterId) {
        return new StormStateS2CPacket(casterId, false, new CompoundTag(), 0F, 0F);
    }

    public static void encode(StormStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.casterId);
        buffer.writeBoolean(packet.active);
        buffer.m_130079_(packet.spell);
        buffer.writeFloat(packet.width);
        buffer.writeFloat(packet.height);
    }

    public static StormStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new StormStateS2CPacket(buffer.m_130259_(), buffer.readBoolean(),
                buffer.m_130260_(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(StormStateS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> OffFieldParticleClient.updateStorm(packet)));
        context.setPacketHandled(true);
    }
}
