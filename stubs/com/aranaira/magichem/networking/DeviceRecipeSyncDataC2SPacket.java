// Stand-in for MagiChem's DeviceRecipeSyncDataC2SPacket (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.networking;

import com.aranaira.magichem.block.entity.PrimeAggregatorBlockEntity;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

// Tells the server which recipe a device at a position should make, by the recipe's output item.
public class DeviceRecipeSyncDataC2SPacket {
    private final BlockPos blockPos;
    private final Item recipeItem;

    public DeviceRecipeSyncDataC2SPacket(BlockPos blockPos, Item recipeItem) {
        this.blockPos = blockPos;
        this.recipeItem = recipeItem;
    }

    public DeviceRecipeSyncDataC2SPacket(FriendlyByteBuf buffer) {
        this.blockPos = new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt());
        this.recipeItem = ForgeRegistries.ITEMS.getValue(buffer.m_130281_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeInt(blockPos.m_123341_());
        buffer.writeInt(blockPos.m_123342_());
        buffer.writeInt(blockPos.m_123343_());
        buffer.m_130085_(ForgeRegistries.ITEMS.getKey(recipeItem));
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;
            BlockEntity blockEntity = sender.m_9236_().m_7702_(blockPos);
            if (blockEntity instanceof PrimeAggregatorBlockEntity aggregator)
                aggregator.setRecipeByOutput(new ItemStack(recipeItem));
        });
        context.setPacketHandled(true);
    }
}
