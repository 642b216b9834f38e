// Stand-in for Curios' CuriosApi (that mod can't be had here): only what this mod uses.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class CuriosApi {
    private static final Map<Item, ICurioItem> CURIOS = new HashMap<>();

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity.getCapability(CuriosCapability.INVENTORY);
    }

    public static void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    // The curio behaviour registered for the stack's item, or the item itself when it is one.
    public static Optional<ICurioItem> getCurio(ItemStack stack) {
        ICurioItem curio = CURIOS.get(stack.m_41720_());
        if (curio == null && stack.m_41720_() instanceof ICurioItem item) curio = item;
        return Optional.ofNullable(curio);
    }
}
