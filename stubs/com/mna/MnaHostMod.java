// Stand-in for the magic mod's mod class (that mod can't be had here): only what this mod uses.
package com.mna;

import com.mna.api.guidebook.RegisterGuidebooksEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Plumbing: the host constructs it; it makes the magic mod's registries and objects, attaches its shapes, and at setup asks for guidebooks. */
@Mod(MnaHostMod.MODID)
public class MnaHostMod {
    public static final String MODID = "mna";
    public static final RegisterGuidebooksEvent.GuidebookRegistry GUIDEBOOKS = new RegisterGuidebooksEvent.GuidebookRegistry();

    public MnaHostMod(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        for (String holder : new String[] {"com.mna.Registries", "com.mna.items.ItemInit", "com.mna.effects.EffectInit",
                "com.mna.entities.EntityInit", "com.mna.api.particles.ParticleInit"}) {
            try {
                Class.forName(holder, true, MnaHostMod.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        com.mna.spells.shapes.Shapes.SHAPES.register(bus);
        bus.addListener((FMLCommonSetupEvent event) -> MinecraftForge.EVENT_BUS.post(new RegisterGuidebooksEvent(GUIDEBOOKS)));
    }
}
