// Stand-in for Minecraft's Block (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_BY_STATE = new HashMap<>();

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        m_7926_(builder);
        this.stateDefinition = builder.build();
        this.defaultState = BlockState.defaultOf(this, stateDefinition.properties());
    }

    /** Subclasses add their state properties here. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    public BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return stateDefinition; }

    /** Plumbing: whether this block fills its cube (collision and solid faces). */
    public boolean isSolid() { return hasCollision; }

    @Override public Item m_5456_() { return item != null ? item : Items.f_41852_; }

    public static synchronized int m_49956_(BlockState state) {
        if (state == null) return 0;
        return ID_BY_STATE.computeIfAbsent(state, s -> { STATE_BY_ID.add(s); return STATE_BY_ID.size() - 1; });
    }

    public static synchronized BlockState m_49803_(int id) {
        return id >= 0 && id < STATE_BY_ID.size() ? STATE_BY_ID.get(id) : Blocks.f_50016_.m_49966_();
    }

    /** No loot tables here: a block drops one of its own item, air nothing. */
    public static java.util.List<ItemStack> m_49874_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            @javax.annotation.Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            @javax.annotation.Nullable net.minecraft.world.entity.Entity entity, ItemStack tool) {
        return state.m_60795_() ? java.util.List.of() : java.util.List.of(new ItemStack(state.m_60734_()));
    }

    /** Drops the stack as an item entity at the block's centre. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) return;
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }
}
