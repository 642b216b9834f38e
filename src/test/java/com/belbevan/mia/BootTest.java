/*
 * JUnit checks of what TestWorld.boot leaves registered. The first test counts the mia entries in
 * the game registries and in the spell shape, spell effect and ritual registries. It also
 * cross-checks that every mia menu has a screen, every mia entity type a renderer and every mia
 * particle a provider, and it checks the packet ids and the single common config. The second test
 * works specific links end to end: a brewing recipe, the goblet screen factory, the curse rule on
 * casts, named shaders and empty renderers. The private helpers filter registry keys by namespace,
 * find a registry by name and fetch recorded client registration events.
 */
package com.belbevan.mia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.client.EmptyEntityRenderer;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.gui.GobletMenu;
import com.belbevan.mia.gui.GobletScreen;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.MIAPotionRegistry;
import com.belbevan.mia.registry.MenuRegistry;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.ShapeCasts;
import com.mna.Registries;
import com.mna.api.spells.SpellCastingResultCode;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import launcher.Launcher;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;

/** What one boot of the mod leaves registered, as the game would find it after loading. */
class BootTest {

    @Test
    void bootFillsEveryRegistryTheModOwns() {
        TestWorld.boot();

        // Only ids in the mia namespace are counted, so entries from other mods do not change
        // these numbers. Adding or removing a registration means updating the matching count.
        assertEquals(28, mia(ForgeRegistries.ITEMS).size());
        // The creative tab registry is looked up by its name through the registry helper.
        assertTrue(registry("minecraft:creative_mode_tab").containsKey(new ResourceLocation("mia", "main")));
        assertEquals(31, mia(ForgeRegistries.MOB_EFFECTS).size());
        assertEquals(5, mia(ForgeRegistries.ENCHANTMENTS).size());
        // Exactly one attribute is expected, compared as a set of ids.
        assertEquals(Set.of(new ResourceLocation("mia", "damage_reduction")), mia(ForgeRegistries.ATTRIBUTES));
        assertEquals(16, mia(ForgeRegistries.ENTITY_TYPES).size());
        // With irons_spellbooks and goety present, both homology shapes register too.
        assertEquals(24, mia(Registries.Shape.get()).size());
        // Both homology shapes must be present by key, not just counted.
        assertTrue(Registries.Shape.get().containsKey(SpellRegistry.SORCERERS_HOMOLOGY));
        assertTrue(Registries.Shape.get().containsKey(SpellRegistry.WARLOCKS_HOMOLOGY));
        assertEquals(21, mia(Registries.SpellEffect.get()).size());
        assertEquals(3, mia(Registries.RitualEffect.get()).size());
        assertEquals(Set.of(new ResourceLocation("mia", "summon_entry"), new ResourceLocation("mia", "resonant_heart")),
                mia(ForgeRegistries.RECIPE_TYPES));
        // The recipe serializers must use the same two ids as the recipe types.
        assertEquals(mia(ForgeRegistries.RECIPE_TYPES), mia(ForgeRegistries.RECIPE_SERIALIZERS));

        // Exactly three mia menu types, and each one must have a screen factory in MenuScreens.
        Set<ResourceLocation> menus = mia(ForgeRegistries.MENU_TYPES);
        assertEquals(3, menus.size());
        for (ResourceLocation menu : menus)
            assertTrue(MenuScreens.SCREENS.containsKey(ForgeRegistries.MENU_TYPES.getValue(menu)), "no screen for " + menu);

        // Ids are handed out from 0 in listing order, so the 27 messages sit at 0..26.
        assertEquals(IntStream.range(0, 27).boxed().collect(Collectors.toSet()), PacketRegistry.CHANNEL.messages().keySet());

        // Renderer map taken from the recorded client event. Every mia entity type must appear as
        // a key.
        Set<EntityType<?>> rendered = clientEvent(EntityRenderersEvent.RegisterRenderers.class).renderers.keySet();
        for (ResourceLocation type : mia(ForgeRegistries.ENTITY_TYPES))
            assertTrue(rendered.contains(ForgeRegistries.ENTITY_TYPES.getValue(type)), "no renderer for " + type);

        // The recorded shader registration event must hold exactly 15 shaders.
        assertEquals(15, clientEvent(RegisterShadersEvent.class).shaders.size());

        // Particle types that received a provider; each of the 27 mia particle types must be among
        // them.
        Set<ParticleType<?>> withProvider = clientEvent(RegisterParticleProvidersEvent.class).providers.keySet();
        Set<ResourceLocation> particles = mia(ForgeRegistries.PARTICLE_TYPES);
        assertEquals(27, particles.size());
        for (ResourceLocation particle : particles)
            assertTrue(withProvider.contains(ForgeRegistries.PARTICLE_TYPES.getValue(particle)), "no provider for " + particle);

        // The mod must have exactly one config, of type COMMON, backed by the very same
        // MIACommonConfig.SPEC instance.
        List<ModConfig> configs = ModLoadingContext.get().configs.stream().filter(c -> "mia".equals(c.getModId())).toList();
        assertEquals(1, configs.size());
        assertEquals(ModConfig.Type.COMMON, configs.get(0).getType());
        assertSame(MIACommonConfig.SPEC, configs.get(0).getSpec());
    }

    /** The joins that were missing from the first tree: potion and brew, goblet screen, curse rule, two shaders, four renderers. */
    @Test
    void bootJoinsPotionGobletScreenCurseRuleShadersAndEmptyRenderers() throws Exception {
        // The returned launcher supplies the player used to build the goblet menu.
        Launcher launcher = TestWorld.boot();

        assertTrue(ForgeRegistries.POTIONS.containsKey(new ResourceLocation("mia", "arsonists_oil")));
        // A potion bottle carrying the awkward potion serves as the brewing base.
        ItemStack awkward = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43602_);
        ItemStack carbon = new ItemStack(com.aranaira.magichem.registry.ItemRegistry.CATALYTIC_CARBON.get());
        // Forge's brewing registry returns the output for this base and ingredient, and the potion
        // read back from that output must be the mod's.
        ItemStack brewed = BrewingRecipeRegistry.getOutput(awkward, carbon);
        assertSame(MIAPotionRegistry.ARSONISTS_OIL.get(), PotionUtils.m_43579_(brewed));
        // Only the awkward potion brews it: any other bottle of the same item is no input.
        ItemStack plain = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43598_);
        // An empty output means no recipe matched this base.
        assertTrue(BrewingRecipeRegistry.getOutput(plain, carbon).m_41619_());

        MenuType<?> gobletType = MenuRegistry.GOBLET_MENU.get();
        // The unchecked cast is needed because MenuScreens stores factories without the menu and
        // screen generic types.
        @SuppressWarnings("unchecked")
        MenuScreens.ScreenConstructor<GobletMenu, ?> factory =
                (MenuScreens.ScreenConstructor<GobletMenu, ?>) MenuScreens.SCREENS.get(gobletType);
        assertNotNull(factory);
        ServerPlayer player = launcher.player;
        // The buffer carries the main hand as an enum, as the extra data passed to GobletMenu's
        // constructor here.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130068_(InteractionHand.MAIN_HAND);
        GobletMenu menu = new GobletMenu(1, player.m_150109_(), data);
        // The factory must build a GobletScreen specifically.
        assertInstanceOf(GobletScreen.class, factory.m_96214_(menu, player.m_150109_(), Component.m_237113_("goblet")));

        // The curse rule cancels the cast of a bestowed Bane and tells the caster why; Shadow Drain may be bestowed.
        ServerPlayer caster = ShapeCasts.caster("curse_rule");
        assertEquals(SpellCastingResultCode.CANCELED_BY_EVENT,
                ShapeCasts.cast(caster, ShapeCasts.recipe(SpellRegistry.BESTOW_CURSE, SpellRegistry.BANE)).getCode());
        // The caster must have received this exact text: the translation key followed by the shape
        // and component ids.
        assertTrue(caster.sentMessages.stream().map(Component::getString)
                .anyMatch("gui.mia.inscription.incompatible mia:shapes/bestow_curse mia:components/bane"::equals));
        // A different component with the same shape must not be cancelled by the event.
        assertNotEquals(SpellCastingResultCode.CANCELED_BY_EVENT,
                ShapeCasts.cast(caster, ShapeCasts.recipe(SpellRegistry.BESTOW_CURSE, SpellRegistry.SHADOW_DRAIN)).getCode());

        // Shaders are compared by their string names, and the failure message lists the names that
        // were found.
        Set<String> shaders = clientEvent(RegisterShadersEvent.class).shaders.stream().map(ShaderInstance::toString)
                .collect(Collectors.toSet());
        assertTrue(shaders.containsAll(Set.of("mia:crimson_sky", "mia:star_of_calvaria_sky", "mia:star_of_calvaria_orb",
                "mia:star_of_calvaria_finish")), shaders.toString());

        Map<EntityType<?>, EntityRendererProvider<?>> renderers = clientEvent(EntityRenderersEvent.RegisterRenderers.class).renderers;
        // These four entity types must use EmptyEntityRenderer. Each provider is called with a
        // fresh context to build one.
        for (EntityType<?> type : List.of(EntityRegistry.FROZEN_ANCHOR.get(), EntityRegistry.CALVARIA_CONTAINMENT.get(),
                EntityRegistry.STAR_OF_CALVARIA_CHANNEL.get(), EntityRegistry.ACID_AREA.get()))
            assertInstanceOf(EmptyEntityRenderer.class, renderers.get(type).m_174009_(new EntityRendererProvider.Context()));
    }

    private static <V> Set<ResourceLocation> mia(IForgeRegistry<V> registry) {
        // Keeps only keys whose namespace is mia.
        return registry.getKeys().stream().filter(k -> "mia".equals(k.m_135827_())).collect(Collectors.toSet());
    }

    private static IForgeRegistry<?> registry(String name) {
        // Matches the registry name string exactly. orElseThrow fails the test when no such
        // registry exists.
        return RegistryManager.all().stream().filter(r -> r.getRegistryName().toString().equals(name)).findFirst().orElseThrow();
    }

    private static <E extends Event> E clientEvent(Class<E> type) {
        // Calls TestWorld.boot again and returns the first recorded client registration event of
        // the given class. orElseThrow fails the test if none was recorded.
        return TestWorld.boot().clientRegistrations.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }
}
