/*
 * Registers three ritual effects into the ritual effect registry when Forge's registration event
 * fires on the mod event bus.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.ritual.RitualEffectFleshSublimation;
import com.belbevan.mia.ritual.RitualEffectResonantHeart;
import com.belbevan.mia.ritual.RitualEffectSummoning;
import com.mna.Registries;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/**
 * RegisterEvent is posted on the MOD bus, so subscribing to the game bus would never register
 * these effects.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RitualRegistry {

    private RitualRegistry() {}

    @SubscribeEvent
    public static void registerRitualEffects(RegisterEvent event){
        // RegisterEvent fires once per registry; passing this key runs the helper only for the
        // ritual effect registry.
        event.register(Registries.RitualEffect.get().getRegistryKey(), helper -> {
            helper.register(MnAIntegratedAdventures.id("ritual-effect-summoning"), new RitualEffectSummoning(MnAIntegratedAdventures.id("rituals/summoning")));
            helper.register(MnAIntegratedAdventures.id("ritual-effect-flesh-sublimation"), new RitualEffectFleshSublimation(MnAIntegratedAdventures.id("rituals/flesh_sublimation")));
            // Unlike the other two effects, this one is built without a rituals path argument.
            helper.register(MnAIntegratedAdventures.id("ritual-effect-resonant-heart"), new RitualEffectResonantHeart());
        });
    }

}
