/*
 * Defines the mod's own creative tab and puts one item into a vanilla tab. CREATIVE_MODE_TABS
 * holds a deferred supplier for MAIN, which builds a tab with a translated title, an icon stack
 * and an item list, all drawn from ItemRegistry. addToVanillaTabs handles the per-tab content
 * event separately. The suppliers and lambdas run later than class loading, so the ItemRegistry
 * entries they read must be registered by the time they run.
 */
package com.belbevan.mia.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class CreativeTabRegistry {
    /**
     * Declared before MAIN because static fields start up top to bottom; if MAIN came first, its
     * register call would see a null CREATIVE_MODE_TABS.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "mia");

    /**
     * The builder chain sits inside a supplier, so no tab object exists until the deferred
     * register fires; the icon supplier and item lambda are deferred again past that.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = CREATIVE_MODE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.mia.main"))
                    .m_257737_(() -> new ItemStack(ItemRegistry.CODEX_SUMMON.get()))
                    .m_257501_((parameters, output) -> {
                        // Each item goes to output in the order written here, so reordering these
                        // lines reorders the list. Every .get() runs only when this lambda runs; a
                        // RegistryObject has no value before registration. The Dawnmaker eidolon
                        // variants and DYNAMIC_RESONANT_INGREDIENT are registered in ItemRegistry
                        // but not listed here.
                        output.m_246326_(ItemRegistry.CODEX_SUMMON.get());
                        output.m_246326_(ItemRegistry.DAWNMAKER.get());
                        output.m_246326_(ItemRegistry.SCEPTER_SOUL_STONE.get());
                        output.m_246326_(ItemRegistry.TRIUMPH_SOUL_STONE.get());
                        output.m_246326_(ItemRegistry.SATISFACTION_SOUL_STONE.get());
                        output.m_246326_(ItemRegistry.CORRUPTION_SOUL_STONE.get());
                        output.m_246326_(ItemRegistry.BRIMSTONE_ICHOR.get());
                        output.m_246326_(ItemRegistry.BONE_ESSENCE.get());
                        output.m_246326_(ItemRegistry.NECROTIC_EXTRACT.get());
                        output.m_246326_(ItemRegistry.PSIONIC_MEMBRANE.get());
                        output.m_246326_(ItemRegistry.DETONATING_BLOOD.get());
                        output.m_246326_(ItemRegistry.WITHER_MARROW.get());
                        output.m_246326_(ItemRegistry.EXHAUSTED_BRAIN.get());
                        output.m_246326_(ItemRegistry.VERDANT_EYE.get());
                        output.m_246326_(ItemRegistry.PURGATORIAL_BLOOD.get());
                        output.m_246326_(ItemRegistry.LICH_MARROW.get());
                        output.m_246326_(ItemRegistry.ARCANE_BRAIN.get());
                        output.m_246326_(ItemRegistry.FAERY_EYE.get());
                        output.m_246326_(ItemRegistry.CRIMSON_DROPLET.get());
                        output.m_246326_(ItemRegistry.GOBLET.get());
                        output.m_246326_(ItemRegistry.ALCHEMISTS_POCKET_WATCH.get());
                    })
                    .m_257652_());

    private CreativeTabRegistry() {
    }

    /**
     * Called once per tab build with that tab's key; it does nothing for any tab except the one
     * constant compared below.
     */
    public static void addToVanillaTabs(BuildCreativeModeTabContentsEvent event) {
        // Reference equality works because resource keys are interned, so equal keys are the same
        // instance.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.m_246326_(ItemRegistry.CODEX_SUMMON.get());
        }
    }
}
