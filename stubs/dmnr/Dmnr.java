// Stand-in for the dmnr mod's mod class (that mod can't be had here): only what this mod uses.
package dmnr;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

// Registers the relic items the mod looks up by id (the puzzle box relics from dmnr).
@Mod(Dmnr.MODID)
public class Dmnr {
    public static final String MODID = "dmnr";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    static {
        for (String id : new String[] {"weather_fairy_staff", "the_clickers_cookie", "battle_mage_ring", "key_of_homestead"})
            ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    // Plumbing: the host constructs each loaded mod; this attaches the item register to its bus.
    public Dmnr(FMLJavaModLoadingContext context) {
        ITEMS.register(context.getModEventBus());
    }
}
