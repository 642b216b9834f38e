/*
 * Sends the thesis shape requirements and the player's current Wisdom to the client. Encode writes
 * the map size, then each shape id with its required value, then the wisdom value. Decode reads
 * them back in that order into an immutable map. The handle method passes both to
 * SilverThesisClientState on the main thread, without a dist check.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.spell.thesis.SilverThesisClientState;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/** Thesis definitions and the current Wisdom value. */
public record SilverThesisSyncS2CPacket(Map<ResourceLocation, Integer> definitions,
                                        int wisdom) {

    public static void encode(SilverThesisSyncS2CPacket packet,
                              FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.definitions().size());
        // The order of the entries follows the map's iteration order. Decode does not depend on
        // that order.
        packet.definitions().forEach((shape, required) -> {
            buffer.m_130085_(shape);
            buffer.m_130130_(required);
        });
        buffer.m_130130_(packet.wisdom());
    }

    public static SilverThesisSyncS2CPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // If the same shape id appears twice, the later value replaces the earlier one, so the map
        // can end up smaller than size.
        Map<ResourceLocation, Integer> definitions = new HashMap<>();
        for (int index = 0; index < size; index++) {
            definitions.put(buffer.m_130281_(), buffer.m_130242_());
        }
        // The wisdom value is written after all map entries, so it has to be read after the loop.
        return new SilverThesisSyncS2CPacket(Map.copyOf(definitions),
                buffer.m_130242_());
    }

    public static void handle(SilverThesisSyncS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> SilverThesisClientState.update(
                packet.definitions(), packet.wisdom()));
        context.setPacketHandled(true);
    }
}
