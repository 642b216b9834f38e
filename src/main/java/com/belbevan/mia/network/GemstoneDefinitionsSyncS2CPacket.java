/*
 * Sends the server's list of gemstone definitions to the client. Each entry is written as its
 * resource, item id, type, performance multiplier and mana capacity. On decode, each item id is
 * looked up in the Forge item registry, and entries without a match are dropped. The handle method
 * passes the immutable result to GemstoneClientDefinitions on the main thread. There is no dist
 * check here.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.spell.gemstone.GemstoneClientDefinitions;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record GemstoneDefinitionsSyncS2CPacket(List<GemstoneDefinition> definitions) {
    public static void encode(GemstoneDefinitionsSyncS2CPacket packet,
                              FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.definitions.size());
        for (GemstoneDefinition definition : packet.definitions) {
            buffer.m_130085_(definition.resource());
            buffer.m_130085_(definition.itemId());
            buffer.m_130068_(definition.type());
            buffer.writeFloat(definition.performanceMultiplier());
            buffer.m_130130_(definition.manaCapacity());
        }
    }

    /**
     * All five fields of an entry are read before the item lookup. This keeps the buffer aligned
     * for the next entry even when an entry is skipped.
     */
    public static GemstoneDefinitionsSyncS2CPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        List<GemstoneDefinition> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ResourceLocation resource = buffer.m_130281_();
            ResourceLocation itemId = buffer.m_130281_();
            GemstoneType type = buffer.m_130066_(GemstoneType.class);
            float multiplier = buffer.readFloat();
            int capacity = buffer.m_130242_();
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            // When the lookup returns null, that definition is left out. So the result list can be
            // shorter than the size that was read.
            if (item != null) {
                result.add(new GemstoneDefinition(
                        resource, item, itemId, type, multiplier, capacity));
            }
        }
        // List.copyOf returns an unmodifiable list, so the handler and client code cannot change
        // it.
        return new GemstoneDefinitionsSyncS2CPacket(List.copyOf(result));
    }

    public static void handle(GemstoneDefinitionsSyncS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> GemstoneClientDefinitions.update(packet.definitions));
        context.setPacketHandled(true);
    }
}
