// Stand-in for Goety's Goety mod class (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.items.ModItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(Goety.MOD_ID)
public class Goety {
    public static final String MOD_ID = "goety";

    // Plumbing: the host constructs each loaded mod; this attaches Goety's registers to its bus and adds its data.
    public Goety(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        ModItems.ITEMS.register(bus);
        ModEntityType.ENTITY_TYPES.register(bus);
        GoetyEffects.EFFECTS.register(bus);
        // Its data pack: the damage type its spells deal.
        ClasspathResourceManager.addBuiltIn(new ResourceLocation(MOD_ID, "damage_type/spell.json"),
                "{\"message_id\":\"goety.spell\",\"exhaustion\":0.0,\"scaling\":\"when_caused_by_living_non_player\"}");
    }
}
