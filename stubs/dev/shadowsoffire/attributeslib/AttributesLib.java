// Stand-in for Apothic Attributes' AttributesLib mod class (that mod can't be had here): only what this mod uses.
package dev.shadowsoffire.attributeslib;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

// Registers the attributes the mod looks up by id (attributeslib:crit_chance, crit_damage, arrow_velocity).
@Mod(AttributesLib.MODID)
public class AttributesLib {
    public static final String MODID = "attributeslib";
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, MODID);

    static {
        ATTRIBUTES.register("crit_chance", () -> new RangedAttribute("attributeslib:crit_chance", 0.05D, 0.0D, 10.0D).m_22084_(true));
        ATTRIBUTES.register("crit_damage", () -> new RangedAttribute("attributeslib:crit_damage", 1.5D, 1.0D, 100.0D).m_22084_(true));
        ATTRIBUTES.register("arrow_velocity", () -> new RangedAttribute("attributeslib:arrow_velocity", 1.0D, 0.0D, 10.0D).m_22084_(true));
    }

    // Plumbing: the host constructs each loaded mod; this attaches the attribute register to its bus.
    public AttributesLib(FMLJavaModLoadingContext context) {
        ATTRIBUTES.register(context.getModEventBus());
    }
}
