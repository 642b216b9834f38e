// Stand-in for MagiChem's MagiChemMod (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem;

import com.aranaira.magichem.registry.BlockRegistry;
import com.aranaira.magichem.registry.EntitiesRegistry;
import com.aranaira.magichem.registry.ItemRegistry;
import com.aranaira.magichem.registry.MobEffectsRegistry;
import com.aranaira.magichem.registry.RecipeRegistry;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(MagiChemMod.MODID)
public class MagiChemMod {
    public static final String MODID = "magichem";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    // Plumbing: the host constructs each loaded mod; this attaches MagiChem's registers to its bus.
    public MagiChemMod(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        BlockRegistry.BLOCKS.register(bus);
        ItemRegistry.ITEMS.register(bus);
        EntitiesRegistry.ENTITIES.register(bus);
        MobEffectsRegistry.EFFECTS.register(bus);
        RecipeRegistry.SERIALIZERS.register(bus);
        RecipeRegistry.TYPES.register(bus);
    }
}
