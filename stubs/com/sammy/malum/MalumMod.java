// Stand-in for Malum's Malum mod class (that mod can't be had here): only what this mod uses.
package com.sammy.malum;

import com.sammy.malum.registry.common.MobEffectRegistry;
import com.sammy.malum.registry.common.SoundRegistry;
import com.sammy.malum.registry.common.entity.EntityRegistry;
import com.sammy.malum.registry.common.item.ItemRegistry;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(MalumMod.MALUM)
public class MalumMod {
    public static final String MALUM = "malum";

    // Plumbing: the host constructs each loaded mod; this attaches Malum's registers to its bus.
    public MalumMod(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        MobEffectRegistry.EFFECTS.register(bus);
        SoundRegistry.SOUNDS.register(bus);
        ItemRegistry.ITEMS.register(bus);
        EntityRegistry.ENTITY_TYPES.register(bus);
    }
}
