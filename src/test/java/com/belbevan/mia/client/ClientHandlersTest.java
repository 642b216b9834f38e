/*
 * Drives client handlers by posting Forge events and client ticks on the shared bus and by sending
 * server-to-client packets through the mod's channel. It then reads their effects from the client
 * level, the local player, or static fields inside handler classes through reflection. The tests
 * cover the puzzle-box key, the Celestial Axis camera, private cooldown countdowns, pocket-watch
 * paging, login and logout resets, elemental ring grouping, acid and scorching ray particles,
 * symphony expiry, water mirror fog, frost snow and storm state carry-over. Handlers keep static
 * state between tests, so tests restore time, level, camera and pitch in finally blocks and clear
 * the states they set.
 */
package com.belbevan.mia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.client.PuzzleBoxKeyHandler;
import com.belbevan.mia.network.ElementalBeamS2CPacket;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.ParticleRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.CelestialAxisGeometry;
import com.mna.Registries;
import com.mna.api.particles.MAParticleType;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.network.PacketDistributor;

/** The client handlers that hold logic of their own, reached through the events they subscribe to. */
class ClientHandlersTest {
    /**
     * Set once after boot. local is the client player whose pitch and camera the tests change.
     */
    private static Minecraft minecraft;
    private static LocalPlayer local;

    @BeforeAll
    static void boot() {
        TestWorld.boot();
        minecraft = Minecraft.m_91087_();
        local = minecraft.f_91074_;
    }

    /**
     * Posts one tick phase directly, so a test chooses whether START or END handlers run.
     */
    private static void clientTick(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
    }

    /**
     * Reads a static field by name past private access, which is why get takes null. A renamed
     * field fails at run time with an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static <T> T state(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The open-puzzle-box key is registered, and each press sends one request that the server answers. */
    @Test
    void puzzleBoxKeyAsksTheServerToOpenTheBox() {
        launcher.Launcher launcher = TestWorld.boot();
        // clientRegistrations holds the client registration events posted during boot.
        assertTrue(launcher.clientRegistrations.stream().anyMatch(e -> e instanceof RegisterKeyMappingsEvent keys
                && keys.mappings.contains(PuzzleBoxKeyHandler.OPEN_PUZZLE_BOX)));
        // Drains any pending messages, so the checks below see only what the key press caused.
        launcher.newMessages();
        PuzzleBoxKeyHandler.OPEN_PUZZLE_BOX.press();
        // Nothing is sent on START. The server's answer shows up after END, and a second END adds
        // nothing, so one press gives one request.
        clientTick(TickEvent.Phase.START);
        assertEquals(List.of(), launcher.newMessages());
        clientTick(TickEvent.Phase.END);
        assertEquals(List.of("feedback.mia.puzzle_box.no_box"), launcher.newMessages());
        clientTick(TickEvent.Phase.END);
        assertEquals(List.of(), launcher.newMessages());
    }

    @Test
    void celestialAxisCameraClampsThePitchAndGivesTheCameraBack() {
        ClientLevel level = minecraft.f_91073_;
        // The camera type and pitch are saved here: the camera must return to own on its own, and
        // finally restores the pitch.
        CameraType own = minecraft.f_91066_.m_92176_();
        float pitch = local.m_146909_();
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(SpellRegistry.CELESTIAL_AXIS));
        recipe.addComponent(Registries.SpellEffect.get().getValue(SpellRegistry.WIND_BLADE));
        // Pitch 0 is set before the controller is created and added to the level.
        local.m_146926_(0F);
        CelestialAxisController axis = new CelestialAxisController(EntityRegistry.CELESTIAL_AXIS.get(), local, recipe, level, 1L);
        level.m_7967_(axis);
        try {
            // The tick count is pushed 5 past the windup, so the controller is in the phase where
            // the pitch limit applies.
            axis.f_19797_ = CelestialAxisGeometry.WINDUP_TICKS + 5;
            local.m_146926_(80F);
            clientTick(TickEvent.Phase.START);
            // 80 is pulled back to ACTIVE_PITCH_LIMIT, and the view switches to third person from
            // behind.
            assertEquals(CelestialAxisGeometry.ACTIVE_PITCH_LIMIT, local.m_146909_(), 1e-4);
            assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.f_91066_.m_92176_());
            local.m_146926_(-20F);
            clientTick(TickEvent.Phase.START);
            assertEquals(-20F, local.m_146909_(), 1e-4, "a pitch within the limit is left alone");

            // After removal, one tick still shows third person. Within 8 more ticks the camera
            // returns to the saved type.
            axis.m_146870_();
            clientTick(TickEvent.Phase.START);
            assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.f_91066_.m_92176_(), "still fading out");
            for (int i = 0; i < 8; i++) clientTick(TickEvent.Phase.START);
            assertEquals(own, minecraft.f_91066_.m_92176_());
        } finally {
            // Removing the controller again covers an assertion failing before the first removal.
            axis.m_146870_();
            local.m_146926_(pitch);
        }
    }

    @Test
    void privateCooldownsCountDownOnClientTicksAndClearOnLogout() {
        ResourceLocation id = new ResourceLocation("mia", "t5_countdown");
        // A live reference to the service's client map, so later reads see what the handlers
        // change.
        Map<ResourceLocation, Integer> remaining = state(PrivateSpellCooldownService.class, "CLIENT_REMAINING");
        // The packet sets 2 ticks remaining for this id.
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestWorld.boot().player),
                new com.belbevan.mia.network.PrivateSpellCooldownS2CPacket(id, 2));
        // START leaves 2, and each END takes one off. At 0 the entry is removed rather than kept.
        clientTick(TickEvent.Phase.START);
        assertEquals(2, remaining.get(id), "counts at the end of a tick only");
        clientTick(TickEvent.Phase.END);
        assertEquals(1, remaining.get(id));
        clientTick(TickEvent.Phase.END);
        assertFalse(remaining.containsKey(id));

        // Logging out clears every entry, including one set directly to 50.
        PrivateSpellCooldownService.setClientRemaining(id, 50);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(local));
        assertFalse(remaining.containsKey(id));
    }

    @Test
    void pocketWatchScrollTurnsPagesOnlyOverTheWatchTooltip() {
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128365_("crimson_blood", new CompoundTag());
        snapshot.m_128365_("vowblade", new CompoundTag());
        // Starts from a cleared state with a two-entry snapshot. The END tick comes before any
        // scroll, so no earlier tooltip counts.
        PocketWatchClientState.clear();
        PocketWatchClientState.update(snapshot);
        clientTick(TickEvent.Phase.END);

        // Scrolling with no watch tooltip shown is not canceled and leaves page 0.
        InputEvent.MouseScrollingEvent ignored = new InputEvent.MouseScrollingEvent(-1, 0, 0);
        MinecraftForge.EVENT_BUS.post(ignored);
        assertFalse(ignored.isCanceled());
        assertEquals(0, PocketWatchClientState.page());

        // Posting the watch's tooltip event makes the next scroll count: down (-1) is canceled and
        // moves to page 1.
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(ItemRegistry.ALCHEMISTS_POCKET_WATCH.get()), local, new java.util.ArrayList<>()));
        InputEvent.MouseScrollingEvent down = new InputEvent.MouseScrollingEvent(-1, 0, 0);
        MinecraftForge.EVENT_BUS.post(down);
        assertTrue(down.isCanceled());
        assertEquals(1, PocketWatchClientState.page());
        // Another scroll down wraps from page 1 back to 0.
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(-1, 0, 0));
        assertEquals(0, PocketWatchClientState.page(), "wraps past the last page");
        // A screen scroll of +1 moves back, wrapping from page 0 to page 1.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(null, 0, 0, 1));
        assertEquals(1, PocketWatchClientState.page(), "scrolling up goes back, wrapping to the last page");

        // After the END tick the tooltip no longer counts, so a scroll leaves the page at 1.
        clientTick(TickEvent.Phase.END);
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(-1, 0, 0));
        assertEquals(1, PocketWatchClientState.page(), "the tooltip is gone after the tick");
        PocketWatchClientState.clear();
    }

    @Test
    void clientSessionEventsResetTheProfileState() {
        // Blood and watch state are set before login, so the login and logout effects on each can
        // be told apart.
        CrimsonBloodClientState.update(300, 1000);
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128365_("vowblade", new CompoundTag());
        PocketWatchClientState.update(snapshot);
        // Logging in empties the watch snapshot and records the viewer name but keeps the blood
        // state. Logging out then makes blood unavailable with an amount of 0.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        assertTrue(PocketWatchClientState.snapshot().m_128456_());
        assertEquals(local.m_36316_().getName(), AlchemistProfileClientState.viewerName());
        assertTrue(CrimsonBloodClientState.isAvailable(), "joining keeps the blood state");

        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(local));
        assertFalse(CrimsonBloodClientState.isAvailable());
        assertEquals(0, CrimsonBloodClientState.amount());
    }

    @Test
    void elementalRaysOfOnePulseShareOneRingAtTheNextClientTick() {
        ClientLevel level = minecraft.f_91073_;
        // An END tick first, so ring work pending from earlier tests is flushed before counting.
        clientTick(TickEvent.Phase.END);
        Vec3 start = new Vec3(50, 70, 50);
        // Both packets share every argument except the end point.
        for (Vec3 end : List.of(new Vec3(56, 70, 50), new Vec3(50, 70, 56))) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestWorld.boot().player),
                    new ElementalBeamS2CPacket(start, end, new Vec3(53, 70, 53), 1.8F, 0xFF0000, 0.3F, 6, 4242L, 1, true, new Vec3(0, 1, 0)));
        }
        // Only particles added by the next tick are counted. The two rays produce exactly one ring
        // particle.
        int before = level.addedParticles.size();
        clientTick(TickEvent.Phase.END);
        List<ParticleOptions> added = level.addedParticles.subList(before, level.addedParticles.size());
        assertEquals(1, added.size());
        assertEquals(ParticleRegistry.SCORCHING_RAY_RING.get(), ((MAParticleType) added.get(0)).getType());
    }

    @Test
    void acidPoolsDrawOnePerPrecisionAndWaveletsShareTheirRay() {
        // Uses the particle provider registration captured at boot to build particles directly,
        // without spawning them.
        RegisterParticleProvidersEvent event = TestWorld.boot().clientRegistrations.stream()
                .filter(RegisterParticleProvidersEvent.class::isInstance).map(RegisterParticleProvidersEvent.class::cast)
                .findFirst().orElseThrow();
        ClientLevel level = minecraft.f_91073_;
        // Collects what each pool returns from m_7556_. Five distinct values show that each
        // precision type gets its own.
        Set<Object> acidLooks = new HashSet<>();
        for (ParticleType<MAParticleType> type : List.of(ParticleRegistry.ACID_PRECISION_1.get(), ParticleRegistry.ACID_PRECISION_2.get(),
                ParticleRegistry.ACID_PRECISION_3.get(), ParticleRegistry.ACID_PRECISION_4.get(), ParticleRegistry.ACID_PRECISION_5.get())) {
            // assertInstanceOf returns the particle cast to AcidSurfaceParticle.
            Particle pool = provider(event, type).m_6966_(new MAParticleType(type), level, 0, 64, 0, 0, 0, 0);
            acidLooks.add(assertInstanceOf(AcidSurfaceParticle.class, pool).m_7556_());
        }
        assertEquals(5, acidLooks.size(), "each precision draws its own pool");

        // The ray is built first with age padding 9191. A wavelet with padding 9191 returns null,
        // while one with 9192 is built on its own.
        MAParticleType pulse = new MAParticleType(ParticleRegistry.SCORCHING_RAY.get()).setMaxAge(8).setAgePadding(9191).setScale(0.3F);
        Particle ray = provider(event, ParticleRegistry.SCORCHING_RAY.get()).m_6966_(pulse, level, 0, 64, 0, 8, 64, 0);
        assertInstanceOf(ScorchingRayParticle.class, ray);
        assertNull(provider(event, ParticleRegistry.SCORCHING_RAY_WAVELET.get()).m_6966_(pulse, level, 0, 64, 0, 8, 64, 0),
                "a wavelet of a live ray is drawn by that ray");
        assertNotNull(provider(event, ParticleRegistry.SCORCHING_RAY_WAVELET.get())
                .m_6966_(pulse.setAgePadding(9192), level, 0, 64, 0, 8, 64, 0), "a wavelet with no ray stands alone");
    }

    @Test
    void symphonyStatesEndAtTheirEndTickAndBurstsFadeAfterTenTicks() {
        ClientLevel level = minecraft.f_91073_;
        // The game time is saved because the test moves it, and finally restores it.
        long time = level.m_46467_();
        java.util.UUID caster = java.util.UUID.randomUUID();
        java.util.UUID cast = java.util.UUID.randomUUID();
        Map<java.util.UUID, ?> states = state(ThunderingSymphonyClient.class, "STATES");
        List<?> bursts = state(ThunderingSymphonyClient.class, "BURSTS");
        try {
            // The state ends at time+5. The burst packet follows with its own fields.
            send(new com.belbevan.mia.network.SymphonyStateS2CPacket(caster, cast, true, level.m_46472_().m_135782_(), time + 5, 3L));
            send(new com.belbevan.mia.network.SymphonyBurstS2CPacket(cast, new Vec3(0, 64, 0), 2F, 3L));
            // The burst count is taken after both packets, so the drop below is the one burst
            // added here.
            int burstCount = bursts.size();
            level.setGameTime(time + 4);
            // At time+4 the state is present. At time+5 it is removed while the burst remains, and
            // at time+10 one burst is gone.
            clientTick(TickEvent.Phase.END);
            assertTrue(states.containsKey(caster));
            level.setGameTime(time + 5);
            clientTick(TickEvent.Phase.END);
            assertFalse(states.containsKey(caster));
            assertEquals(burstCount, bursts.size());
            level.setGameTime(time + 10);
            clientTick(TickEvent.Phase.END);
            assertEquals(burstCount - 1, bursts.size());
        } finally {
            level.setGameTime(time);
        }
    }

    @Test
    void waterMirrorTintsTheFogOnlyWhileItsSkyIsUp() {
        ClientLevel level = minecraft.f_91073_;
        ResourceLocation dimension = level.m_46472_().m_135782_();
        java.util.UUID caster = java.util.UUID.randomUUID();
        java.util.UUID cast = java.util.UUID.randomUUID();
        net.minecraftforge.client.event.ViewportEvent.ComputeFogColor plain =
                new net.minecraftforge.client.event.ViewportEvent.ComputeFogColor(null, 0F, 0.5F, 0.5F, 0.5F);
        // With no active mirror, the fog colour passes through at 0.5 unchanged.
        MinecraftForge.EVENT_BUS.post(plain);
        assertEquals(0.5F, plain.getRed());
        // An active state whose start tick is 400 ticks in the past. Fog posted after it must
        // differ from 0.5 in at least one channel.
        send(com.belbevan.mia.network.WaterMirrorStateS2CPacket.active(caster, cast, dimension, 7L, 0F, 1F, 0F, level.m_46467_() - 400));
        try {
            net.minecraftforge.client.event.ViewportEvent.ComputeFogColor tinted =
                    new net.minecraftforge.client.event.ViewportEvent.ComputeFogColor(null, 0F, 0.5F, 0.5F, 0.5F);
            MinecraftForge.EVENT_BUS.post(tinted);
            assertFalse(tinted.getRed() == 0.5F && tinted.getGreen() == 0.5F && tinted.getBlue() == 0.5F);
        } finally {
            // The clear packet runs even on failure, so later fog events see plain fog.
            send(com.belbevan.mia.network.WaterMirrorStateS2CPacket.clear(caster, cast, dimension));
        }
    }

    @Test
    void distantSeaOfFrostSnowsNearTheViewerUntilItsEndTick() {
        ClientLevel level = minecraft.f_91073_;
        Vec3 at = local.m_20182_();
        java.util.UUID owner = java.util.UUID.randomUUID();
        SpellRecipe recipe = new SpellRecipe();
        // Picks any shape that is not channeled, and the recipe is written to NBT for the packet.
        recipe.setShape(Registries.Shape.get().getValues().stream().filter(s -> !s.isChanneled()).findFirst().orElseThrow());
        recipe.addComponent(Registries.SpellEffect.get().getValue(SpellRegistry.WIND_BLADE));
        CompoundTag spell = new CompoundTag();
        recipe.writeToNBT(spell);
        long time = level.m_46467_();
        // The sea is centred on the viewer and ends at time+1. The coordinates are passed as x, z,
        // then y.
        send(new com.belbevan.mia.network.DistantSeaOfFrostStateS2CPacket(owner, true, level.m_46472_().m_135782_(), at.f_82479_, at.f_82481_,
                at.f_82480_, 12F, 6F, time, time + 1, 5L, spell, net.minecraft.world.InteractionHand.MAIN_HAND));
        try {
            int before = level.addedParticles.size();
            // At the current time frost particles are added. After time moves to the end tick,
            // none are.
            clientTick(TickEvent.Phase.END);
            assertTrue(level.addedParticles.size() > before, "frost falls while the sea lasts");
            level.setGameTime(time + 1);
            before = level.addedParticles.size();
            clientTick(TickEvent.Phase.END);
            assertEquals(before, level.addedParticles.size(), "none after its end tick");
        } finally {
            level.setGameTime(time);
            send(com.belbevan.mia.network.DistantSeaOfFrostStateS2CPacket.inactive(owner));
        }
    }

    @Test
    void aStormStateSentBeforeTheFirstTickInANewLevelOutlivesThatTick() {
        ClientLevel old = minecraft.f_91073_;
        java.util.UUID caster = java.util.UUID.randomUUID();
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(SpellRegistry.STORM));
        recipe.addComponent(Registries.SpellEffect.get().getValue(SpellRegistry.TORRENT));
        CompoundTag spell = new CompoundTag();
        recipe.writeToNBT(spell);
        // An END tick on the old level first, so its own first tick has already passed.
        clientTick(TickEvent.Phase.END);
        // As after a respawn or a dimension change: a new level, and the caster's state comes before its first tick.
        minecraft.f_91073_ = new ClientLevel(old.m_46472_());
        try {
            // The state packet arrives before the new level's first tick. After that tick, STORMS
            // still holds the caster.
            send(new com.belbevan.mia.network.StormStateS2CPacket(caster, true, spell, 4F, 3F));
            clientTick(TickEvent.Phase.END);
            Map<java.util.UUID, ?> storms = state(OffFieldParticleClient.class, "STORMS");
            assertTrue(storms.containsKey(caster), "the storm is kept for the new level");
        } finally {
            minecraft.f_91073_ = old;
            // The inactive packet removes this storm, so later tests do not see it.
            send(com.belbevan.mia.network.StormStateS2CPacket.inactive(caster));
        }
    }

    /**
     * Every packet goes to the launcher's player through the mod's channel, so it reaches the
     * client handlers by the normal path.
     */
    private static void send(Object message) {
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestWorld.boot().player), message);
    }

    /**
     * An unchecked cast of whatever provider was registered for the type. A type with no provider
     * gives null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> ParticleProvider<T> provider(RegisterParticleProvidersEvent event, ParticleType<T> type) {
        return (ParticleProvider<T>) event.providers.get(type);
    }
}
