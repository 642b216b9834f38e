/*
 * Tells the client how many ticks are left on the cooldown of one private spell. The packet
 * carries the spell id and the remaining tick count. The handle method sets that value on the
 * client through PrivateSpellCooldownService, using the main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PrivateSpellCooldownS2CPacket(
        ResourceLocation spellId, int remainingTicks) {
    public static void encode(PrivateSpellCooldownS2CPacket packet,
                              FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.spellId());
        // Negative values are sent as 0. For example, -5 becomes 0, so the client never receives a
        // negative remaining time.
        buffer.m_130130_(Math.max(0, packet.remainingTicks()));
    }

    public static PrivateSpellCooldownS2CPacket decode(FriendlyByteBuf buffer) {
        return new PrivateSpellCooldownS2CPacket(
                buffer.m_130281_(), buffer.m_130242_());
    }

    /**
     * The packet's fields are read inside the queued lambda. The client-only guard keeps
     * setClientRemaining from being called on a server.
     */
    public static void handle(PrivateSpellCooldownS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> PrivateSpellCooldownService
                        .setClientRemaining(packet.spellId(), packet.remainingTicks())));
        context.setPacketHandled(true);
    }
}
