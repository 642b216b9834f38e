// Stand-in for Curios' Curios mod class (that mod can't be had here): only what this mod uses.
package top.theillusivec4.curios;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod(Curios.MODID)
public class Curios {
    public static final String MODID = "curios";

    // Plumbing: the host constructs each loaded mod; Curios ticks equipped curios every living tick.
    public Curios(FMLJavaModLoadingContext context) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingEvent.LivingTickEvent.class, Curios::tickCurios);
    }

    private static void tickCurios(LivingEvent.LivingTickEvent event) {
        CuriosApi.getCuriosInventory(event.getEntity()).ifPresent(inventory -> inventory.getCurios().forEach((id, stacks) -> {
            IDynamicStackHandler handler = stacks.getStacks();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ICurioItem curio = CuriosApi.getCurio(handler.getStackInSlot(slot)).orElse(null);
                if (curio != null)
                    curio.curioTick(new SlotContext(id, event.getEntity(), slot, false, true), handler.getStackInSlot(slot));
            }
        }));
    }
}
