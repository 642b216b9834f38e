// Stand-in for Enigmatic Addons' mod class (that mod can't be had here): only what this mod uses.
package enigmaticaddons;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

// Registers the effect the mod looks up by id (enigmaticaddons:pure_resistance).
@Mod(EnigmaticAddons.MODID)
public class EnigmaticAddons {
    public static final String MODID = "enigmaticaddons";
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MODID);

    static {
        EFFECTS.register("pure_resistance", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x9AC2E6) { });
    }

    // Plumbing: the host constructs each loaded mod; this attaches the effect register to its bus.
    public EnigmaticAddons(FMLJavaModLoadingContext context) {
        EFFECTS.register(context.getModEventBus());
    }
}
