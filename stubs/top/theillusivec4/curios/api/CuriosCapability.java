// Stand-in for Curios' CuriosCapability (that mod can't be had here): only what this mod uses.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Unlike Curios, which gives this inventory only to players and to entity types its slot data
 * names, the INVENTORY capability below builds one for every living entity.
 */
public class CuriosCapability {
    // Every living entity has a curios inventory.
    public static final Capability<ICuriosItemHandler> INVENTORY = new Capability<>("curios:inventory",
            owner -> owner instanceof LivingEntity entity ? new Inventory(entity) : null);

    // Slot types appear as they are first asked for, one slot each.
    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(LivingEntity entity) {
            this.entity = entity;
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return curios;
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            // Any identifier gets a new one-slot handler here, where Curios returns an empty
            // Optional for a slot type the entity has not been given.
            ICurioStacksHandler handler = curios.computeIfAbsent(identifier, id -> {
                Stacks stacks = new Stacks(entity, id, 1);
                return () -> stacks;
            });
            return Optional.of(handler);
        }

        @Override
        public IItemHandlerModifiable getEquippedCurios() {
            List<IDynamicStackHandler> handlers = new ArrayList<>();
            curios.values().forEach(stacks -> handlers.add(stacks.getStacks()));
            return new Combined(handlers);
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Item item) {
            for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (!stack.m_41619_() && stack.m_41720_() == item)
                        return Optional.of(new SlotResult(new SlotContext(entry.getKey(), entity, slot, false, true), stack));
                }
            }
            return Optional.empty();
        }
    }

    // The stacks of one slot type; a change of what is worn posts a CurioChangeEvent.
    private static final class Stacks implements IDynamicStackHandler {
        private final LivingEntity entity;
        private final String identifier;
        private final ItemStack[] stacks;

        Stacks(LivingEntity entity, String identifier, int size) {
            this.entity = entity;
            this.identifier = identifier;
            this.stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.f_41583_);
        }

        @Override public int getSlots() { return stacks.length; }

        @Override public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            ItemStack previous = stacks[slot];
            stacks[slot] = stack;
            // The event is posted straight from each changing set, where Curios posts
            // CurioChangeEvent from its tick handler after comparing each slot with its stack of
            // the previous tick.
            if (!ItemStack.m_150942_(previous, stack) || previous.m_41613_() != stack.m_41613_())
                MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(entity, identifier, slot, previous, stack));
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack stack = stacks[slot];
            if (amount <= 0 || stack.m_41619_()) return ItemStack.f_41583_;
            int taken = Math.min(amount, stack.m_41613_());
            ItemStack extracted = stack.m_255036_(taken);
            if (!simulate) setStackInSlot(slot, stack.m_255036_(stack.m_41613_() - taken));
            return extracted;
        }
    }

    // All slot types one after another, as one item handler.
    private static final class Combined implements IItemHandlerModifiable {
        private final List<IDynamicStackHandler> handlers;

        Combined(List<IDynamicStackHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public int getSlots() {
            int slots = 0;
            for (IDynamicStackHandler handler : handlers) slots += handler.getSlots();
            return slots;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            for (IDynamicStackHandler handler : handlers) {
                if (slot < handler.getSlots()) return handler.getStackInSlot(slot);
                slot -= handler.getSlots();
            }
            return ItemStack.f_41583_;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            for (IDynamicStackHandler handler : handlers) {
                if (slot < handler.getSlots()) {
                    handler.setStackInSlot(slot, stack);
                    return;
                }
                slot -= handler.getSlots();
            }
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            for (IDynamicStackHandler handler : handlers) {
                if (slot < handler.getSlots()) return handler.extractItem(slot, amount, simulate);
                slot -= handler.getSlots();
            }
            return ItemStack.f_41583_;
        }
    }
}
