// Stand-in for Confluence's mod class (that mod can't be had here): only what this mod uses.
package confluence;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

// Registers the attribute the mod looks up by id (confluence:magic_damage, a damage multiplier).
@Mod(Confluence.MODID)
public class Confluence {
    public static final String MODID = "confluence";
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, MODID);

    static {
        ATTRIBUTES.register("magic_damage", () -> new RangedAttribute("confluence:magic_damage", 1.0D, 0.0D, 1024.0D).m_22084_(true));
    }

    // Plumbing: the host constructs each loaded mod; this attaches the attribute register to its bus.
    public Confluence(FMLJavaModLoadingContext context) {
        ATTRIBUTES.register(context.getModEventBus());
    }
}
