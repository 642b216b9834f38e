/*
 * Sets up the mod when it loads: the constructor attaches each registry holder and the common
 * config to the mod event bus, hooks the setup and creative-tab listeners, and registers this
 * instance on the game-wide Forge bus so that guidebook registration reaches it. Common setup then
 * queues packet registration, spell combination rules, brewing recipes, the puzzle box curio and
 * optional compat work. The nested client class, loaded only on the physical client, adds screens,
 * entity renderers, a player render layer, extra models and shaders through the same mod bus.
 * Every namespaced id the mod builds through id() uses MODID.
 */
package com.belbevan.mia;

import com.belbevan.mia.client.BeastDriveMawRenderer;
import com.belbevan.mia.client.BeastDriveRenderer;
import com.belbevan.mia.client.BeastDriveTailLayer;
import com.belbevan.mia.client.BlackGrailRenderer;
import com.belbevan.mia.client.BreathSlashRenderer;
import com.belbevan.mia.client.CelestialAxisRenderer;
import com.belbevan.mia.client.CelestialAxisShaders;
import com.belbevan.mia.client.CrimsonSkyShaders;
import com.belbevan.mia.client.EmptyEntityRenderer;
import com.belbevan.mia.client.FirmamentLinkageShaders;
import com.belbevan.mia.client.GreenFlameProjectileRenderer;
import com.belbevan.mia.client.IdeaBurnRenderer;
import com.belbevan.mia.client.SpellbladeScarSlashRenderer;
import com.belbevan.mia.client.StarOfCalvariaShaders;
import com.belbevan.mia.client.StellarGuidanceRenderer;
import com.belbevan.mia.client.StellarGuidanceShaders;
import com.belbevan.mia.client.WaterMirrorLanceRenderer;
import com.belbevan.mia.client.WaterMirrorShaders;
import com.belbevan.mia.client.render.ResonantHeartVFXRenderer;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.curse.CurseService;
import com.belbevan.mia.enchantment.JumpOnDeviceEvents;
import com.belbevan.mia.enchantment.MnemonicEchoState;
import com.belbevan.mia.gui.CodexSummonScreen;
import com.belbevan.mia.gui.GobletScreen;
import com.belbevan.mia.homology.HomologyEvents;
import com.belbevan.mia.item.renderer.CodexSummonItemRenderer;
import com.belbevan.mia.puzzlebox.PuzzleBoxAccess;
import com.belbevan.mia.puzzlebox.PuzzleBoxCurio;
import com.belbevan.mia.puzzlebox.client.PuzzleBoxScreen;
import com.belbevan.mia.registry.CreativeTabRegistry;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.belbevan.mia.registry.MIAPotionRegistry;
import com.belbevan.mia.registry.MenuRegistry;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.ParticleRegistry;
import com.belbevan.mia.registry.RecipeRegistry;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.spell.demon.BlazingWaltzShape;
import com.belbevan.mia.spell.fey.ThunderingSymphonyCompat;
import com.mna.api.guidebook.RegisterGuidebooksEvent;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * The annotation value ties this class to the mod id, so the loader constructs it once and passes
 * in the loading context.
 */
@Mod(MnAIntegratedAdventures.MODID)
public class MnAIntegratedAdventures {

    /**
     * Serves as the namespace for every id() result and as the modid of the nested client
     * subscriber.
     */
    public static final String MODID = "mia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registry holders must be attached here in the constructor, before the mod bus fires its
     * registration events; attaching them later would leave their entries unregistered.
     */
    public MnAIntegratedAdventures(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();

        // Each holder listens on the mod bus and adds its entries when that registry's event
        // fires, so the order of these lines does not set registration order across registries.
        ItemRegistry.ITEMS.register(modEventBus);
        MIAAttributeRegistry.ATTRIBUTES.register(modEventBus);
        EntityRegistry.ENTITY_TYPES.register(modEventBus);
        CreativeTabRegistry.CREATIVE_MODE_TABS.register(modEventBus);
        MenuRegistry.MENUS.register(modEventBus);
        MIAEffectRegistry.EFFECTS.register(modEventBus);
        MIAPotionRegistry.POTIONS.register(modEventBus);
        MIAEnchantmentRegistry.ENCHANTMENTS.register(modEventBus);
        ParticleRegistry.PARTICLES.register(modEventBus);
        RecipeRegistry.RECIPE_TYPES.register(modEventBus);
        RecipeRegistry.RECIPE_SERIALIZERS.register(modEventBus);

        // Registers the common config spec so its values are loaded from the common config file
        // for this mod.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MIACommonConfig.SPEC);

        // The method reference binds to this instance, so commonSetup runs on the object the
        // loader built.
        modEventBus.addListener(this::commonSetup);

        // Entity attribute and creative-tab listeners.
        modEventBus.addListener(MIAAttributeRegistry::addEntityAttributes);
        modEventBus.addListener(CreativeTabRegistry::addToVanillaTabs);

        // Client-only particle provider registration. Uses DistExecutor so the
        // common mod class doesn't reference the client package at class-load
        // time on dedicated servers.
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () ->
                modEventBus.addListener(com.belbevan.mia.client.MIAParticleClientInit::registerParticleProviders));

        // Registering the instance, not the class, lets the non-static registerGuidebooks handler
        // receive RegisterGuidebooksEvent from the game bus.
        MinecraftForge.EVENT_BUS.register(this);

        // These three calls add further listeners held in other classes; they run once, during
        // construction.
        JumpOnDeviceEvents.register();
        HomologyEvents.registerOptionalCastListeners();
        ThunderingSymphonyCompat.registerOptionalListeners();
    }

    /**
     * registerSpellAdjuster runs straight away on the setup thread, while each enqueued task is
     * handed to enqueueWork to run later on the main thread, outside the parallel setup phase.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        BlazingWaltzShape.registerSpellAdjuster();
        event.enqueueWork(PacketRegistry::register);
        event.enqueueWork(SpellCombinationRules::registerDefaultRules);
        event.enqueueWork(com.belbevan.mia.spell.ManualAutomationCastManager::registerCombinationRules);
        event.enqueueWork(MnemonicEchoState::registerCombinationRules);
        event.enqueueWork(com.belbevan.mia.spell.offfield.OffFieldCastService::registerCombinationRules);
        event.enqueueWork(CurseService::registerCombinationRules);
        event.enqueueWork(MIAPotionRegistry::registerBrewingRecipes);
        // puzzleBoxItem() is checked for null before the curio is registered, so when it yields no
        // item the Curios registration is skipped.
        event.enqueueWork(() -> {
            if (PuzzleBoxAccess.puzzleBoxItem() != null) {
                CuriosApi.registerCurio(PuzzleBoxAccess.puzzleBoxItem(), PuzzleBoxCurio.INSTANCE);
            }
        });
        event.enqueueWork(() -> {
            // MalumCompat is reached only inside this check, so its code is never run unless Malum
            // is loaded.
            if (net.minecraftforge.fml.ModList.get().isLoaded("malum")) {
                com.belbevan.mia.compat.malum.MalumCompat.register();
            }
        });
    }

    /**
     * The base guide path is always added, and the Goety and Iron's Spellbooks paths only when
     * those mods are loaded; for example, with Goety present both mia:guide and mia:guide/goety
     * are registered.
     */
    @SubscribeEvent
    public void registerGuidebooks(RegisterGuidebooksEvent event) {
        event.getRegistry().addGuidebookPath(id("guide"));
        if (net.minecraftforge.fml.ModList.get().isLoaded("goety")) {
            event.getRegistry().addGuidebookPath(id("guide/goety"));
        }
        if (net.minecraftforge.fml.ModList.get().isLoaded("irons_spellbooks")) {
            event.getRegistry().addGuidebookPath(id("guide/iss"));
        }
    }

    /**
     * Builds an id in this mod's namespace, so id("guide/iss") gives mia:guide/iss.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }

    /**
     * Static handlers here are subscribed to the mod bus automatically, and only on the client
     * distribution, so client classes are not loaded on a dedicated server.
     */
    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientEvents {

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The screen bindings run inside enqueueWork so they happen on the main thread; each
            // one maps a menu type from MenuRegistry to a constructor for its screen.
            event.enqueueWork(() -> {
                net.minecraft.client.gui.screens.MenuScreens.m_96206_(MenuRegistry.CODEX_SUMMON_MENU.get(),
                        (menu, playerInventory, title) -> new CodexSummonScreen(menu, playerInventory, title));
                net.minecraft.client.gui.screens.MenuScreens.m_96206_(MenuRegistry.PUZZLE_BOX_MENU.get(),
                        (menu, playerInventory, title) -> new PuzzleBoxScreen(menu, playerInventory, title));
                net.minecraft.client.gui.screens.MenuScreens.m_96206_(MenuRegistry.GOBLET_MENU.get(),
                        (menu, playerInventory, title) -> new GobletScreen(menu, playerInventory, title));
            });
        }

        @SubscribeEvent
        public static void onRegisterEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Each entity type must have a renderer or it cannot be drawn; the types given
            // EmptyEntityRenderer are bound to a renderer of that type rather than one of their
            // own.
            event.registerEntityRenderer(EntityRegistry.SPELLBLADE_SCAR_SLASH.get(), SpellbladeScarSlashRenderer::new);
            event.registerEntityRenderer(EntityRegistry.RESONANT_HEART_VFX.get(), ResonantHeartVFXRenderer::new);
            event.registerEntityRenderer(EntityRegistry.IDEA_BURN.get(), IdeaBurnRenderer::new);
            event.registerEntityRenderer(EntityRegistry.GREEN_FLAME_PROJECTILE.get(), GreenFlameProjectileRenderer::new);
            event.registerEntityRenderer(EntityRegistry.STELLAR_GUIDANCE.get(), StellarGuidanceRenderer::new);
            event.registerEntityRenderer(EntityRegistry.CELESTIAL_AXIS.get(), CelestialAxisRenderer::new);
            event.registerEntityRenderer(EntityRegistry.BREATH_CHANNEL.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.BREATH_SLASH.get(), BreathSlashRenderer::new);
            event.registerEntityRenderer(EntityRegistry.WATER_MIRROR_FORMATION.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.BLAZING_WALTZ_CHANNEL.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.BLAZING_FLAME_VORTEX.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.FROZEN_ANCHOR.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.CALVARIA_CONTAINMENT.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.STAR_OF_CALVARIA_CHANNEL.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.ACID_AREA.get(), EmptyEntityRenderer::new);
            event.registerEntityRenderer(EntityRegistry.BEAST_DRIVE_MAW.get(), BeastDriveMawRenderer::new);
        }

        // Beast Drive tails: add a BeastDriveTailLayer to every player skin renderer.
        @SubscribeEvent
        public static void onAddEntityRenderLayers(EntityRenderersEvent.AddLayers event) {
            // The loop covers every player skin the event reports, and a null renderer for a skin
            // is skipped rather than given a layer.
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) {
                    renderer.m_115326_(new BeastDriveTailLayer(renderer));
                }
            }
        }

        // Extra models baked for the custom renderers.
        @SubscribeEvent
        public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
            // Models listed here are baked with the others, so the renderers can look them up by
            // these ids later.
            event.register(CodexSummonItemRenderer.CODEX_SUMMON_OPEN);
            event.register(CodexSummonItemRenderer.CODEX_SUMMON_CLOSED);
            event.register(BreathSlashRenderer.MODEL);
            event.register(WaterMirrorLanceRenderer.MODEL);
            event.register(BlackGrailRenderer.MODEL);
            event.register(BeastDriveMawRenderer.UPPER_MODEL);
            event.register(BeastDriveMawRenderer.LOWER_MODEL);
            // Each entry in EXTRA_MODELS is registered one by one, so ids added to that collection
            // need no change here.
            for (ResourceLocation model : BeastDriveMawRenderer.EXTRA_MODELS) event.register(model);
            event.register(BeastDriveRenderer.TAIL_MODEL);
            event.register(BeastDriveRenderer.TAIL_EYE_MODEL);
        }

        // Register custom core shaders.
        @SubscribeEvent
        public static void onRegisterShaders(net.minecraftforge.client.event.RegisterShadersEvent event) throws java.io.IOException {
            // An IOException from any shader register call is passed on to the event bus instead
            // of being handled here, and the shaders after it in this list are not registered.
            StellarGuidanceShaders.register(event);
            CelestialAxisShaders.register(event);
            FirmamentLinkageShaders.register(event);
            WaterMirrorShaders.register(event);
            CrimsonSkyShaders.register(event);
            StarOfCalvariaShaders.register(event);
        }
    }
}
