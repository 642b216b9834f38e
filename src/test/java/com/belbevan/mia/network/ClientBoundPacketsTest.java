/*
 * Sends each client-bound packet through PacketRegistry.CHANNEL to the booted player, then reads
 * the client state its handler wrote. The test world runs server and client in one process, so
 * each send is checked right after it returns. Much of the client state lives in private static
 * fields, which state() reads by reflection; inner fields of those objects are read with
 * readField(). A renamed field therefore fails with an AssertionError. The maps and lists are
 * shared across tests, so several tests record a size before sending and compare against it.
 */
package com.belbevan.mia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.client.AlchemistProfileClientState;
import com.belbevan.mia.client.BeastDriveClientState;
import com.belbevan.mia.client.BladeMillRenderer;
import com.belbevan.mia.client.CourtOfBlissClient;
import com.belbevan.mia.client.CrimsonBloodClientState;
import com.belbevan.mia.client.CrimsonSkyClient;
import com.belbevan.mia.client.CurseMarkerClient;
import com.belbevan.mia.client.DistantSeaOfFrostClient;
import com.belbevan.mia.client.ElementalBeamClient;
import com.belbevan.mia.client.FirmamentLinkageRenderer;
import com.belbevan.mia.client.OffFieldParticleClient;
import com.belbevan.mia.client.PocketWatchClientState;
import com.belbevan.mia.client.StarOfCalvariaClient;
import com.belbevan.mia.client.ThunderingSymphonyClient;
import com.belbevan.mia.client.WaterMirrorClient;
import com.belbevan.mia.client.WaterMirrorLanceRenderer;
import com.belbevan.mia.combat.DistantSeaOfFrostService;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.FirmamentLinkageService;
import com.belbevan.mia.spell.gemstone.GemstoneClientDefinitions;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneDefinitions;
import com.belbevan.mia.spell.gemstone.GemstoneType;
import com.belbevan.mia.registry.ItemRegistry;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.belbevan.mia.spell.thesis.SilverThesisClientState;
import com.belbevan.mia.spell.thesis.SilverThesisDefinitions;
import com.belbevan.mia.spell.thesis.SilverThesisSync;
import com.mna.Registries;
import com.mna.api.spells.parts.Shape;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Every client-bound message, sent through the mod's channel as its sender does, lands in the client state its handler feeds. */
class ClientBoundPacketsTest {
    /**
     * The dimension whose states the client applies. The sky test also sends one state for
     * the_nether to show that it is ignored.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    /**
     * The server player for the local client, set once in boot and the only target of send.
     */
    private static ServerPlayer player;
    /**
     * The UUID of the client-side player, used as the caster id so states keyed by it belong to
     * this client.
     */
    private static UUID local;

    @BeforeAll
    static void boot() {
        TestWorld.boot();
        // boot() is called a second time here to take its player.
        player = TestWorld.boot().player; // the player whose client this is
        local = Minecraft.m_91087_().f_91074_.m_20148_();
    }

    private static void send(Object message) {
        // Uses PacketDistributor.PLAYER, so only that player's client receives the message, as
        // with the real senders.
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Returns the live static object, even a private one, with an unchecked cast to the caller's
     * type, so later sends show up in what it returned. A missing field is turned into an
     * AssertionError.
     */
    @SuppressWarnings("unchecked")
    static <T> T state(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A spell tag that reads back as a valid recipe: a registered unchanneled shape and a component. */
    private static CompoundTag validSpell() {
        // Takes the first non-channeled shape in registry order and the first spell effect. The
        // NBT round trip checked with isValid guarantees the packets below carry a tag that reads
        // back as a recipe.
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValues().stream().filter(s -> !s.isChanneled()).findFirst().orElseThrow());
        recipe.addComponent(Registries.SpellEffect.get().getValues().iterator().next());
        CompoundTag tag = new CompoundTag();
        recipe.writeToNBT(tag);
        assertTrue(SpellRecipe.fromNBT(tag).isValid());
        return tag;
    }

    /**
     * The sync first copies the server's blood values. Direct packets then show the clamping: an
     * amount of -4 reads 0, wisdom 7 reads 5, and wisdom 3 passes unchanged. A packet sent to
     * another player leaves this client's wisdom at 3.
     */
    @Test
    void profileSyncCarriesBloodAndClampedWisdom() {
        CrimsonBloodClientState.clear();
        CrimsonBloodService.sync(player);
        assertTrue(CrimsonBloodClientState.isAvailable());
        assertEquals(CrimsonBloodService.getAmount(player), CrimsonBloodClientState.amount());
        assertEquals(CrimsonBloodService.getCapacity(player), CrimsonBloodClientState.capacity());

        send(new CrimsonBloodStateS2CPacket(-4, 2000));
        assertEquals(0, CrimsonBloodClientState.amount());
        assertEquals(2000, CrimsonBloodClientState.capacity());
        send(new AlchemistProfileStateS2CPacket(7));
        assertEquals(5, AlchemistProfileClientState.wisdom());
        send(new AlchemistProfileStateS2CPacket(3));
        assertEquals(3, AlchemistProfileClientState.wisdom());
        ServerPlayer other = TestWorld.newPlayer("T5Other");
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> other), new AlchemistProfileStateS2CPacket(1));
        assertEquals(3, AlchemistProfileClientState.wisdom(), "another player's message does not reach this client");
    }

    @Test
    void definitionAndDataSyncsReachTheClient() {
        Map<ResourceLocation, Integer> thesis = SilverThesisDefinitions.wisdomMap();
        // The map must be non-empty, or the loop after the sync would check nothing.
        assertFalse(thesis.isEmpty(), "thesis data loaded");
        SilverThesisSync.send(player);
        thesis.forEach((shape, wisdom) -> assertEquals(wisdom, SilverThesisClientState.requiredWisdom(shape)));

        // This packet replaces the map with one storm entry at wisdom 3 and sets player wisdom to
        // 4. An unlisted shape reads -1, and hasWisdom holds for 4 but not for 5.
        send(new SilverThesisSyncS2CPacket(Map.of(new ResourceLocation("mia", "storm"), 3), 4));
        assertEquals(3, SilverThesisClientState.requiredWisdom(new ResourceLocation("mia", "storm")));
        assertEquals(-1, SilverThesisClientState.requiredWisdom(new ResourceLocation("mia", "none")));
        assertTrue(SilverThesisClientState.hasWisdom(4));
        assertFalse(SilverThesisClientState.hasWisdom(5));

        // One known and one unknown item go out; then the server's loaded list (the shipped gems) replaces them.
        Item codex = ItemRegistry.CODEX_SUMMON.get();
        ResourceLocation codexId = ForgeRegistries.ITEMS.getKey(codex);
        ResourceLocation unknown = new ResourceLocation("mia", "t5_no_such_item");
        // The second definition names an unregistered item id, so only the ARTS entry with 900
        // capacity survives and is found for the codex.
        send(new GemstoneDefinitionsSyncS2CPacket(List.of(
                new GemstoneDefinition(new ResourceLocation("mia", "t5_gem"), codex, codexId, GemstoneType.ARTS, 1.5F, 900),
                new GemstoneDefinition(new ResourceLocation("mia", "t5_lost"), codex, unknown, GemstoneType.QUICK, 1F, 10))));
        GemstoneDefinition received = GemstoneClientDefinitions.find(new ItemStack(codex));
        assertEquals(GemstoneType.ARTS, received.type(), "the entry with an unknown item id is dropped on decode");
        assertEquals(900, received.manaCapacity());
        // Sending the loaded definitions replaces the list: each shipped gem is then found, and
        // the codex no longer has an entry.
        GemstoneDefinitions.send(player);
        assertFalse(GemstoneDefinitions.all().isEmpty(), "gemstone data loaded");
        for (GemstoneDefinition sent : GemstoneDefinitions.all())
            assertEquals(sent, GemstoneClientDefinitions.find(new ItemStack(sent.item())));
        assertNull(GemstoneClientDefinitions.find(new ItemStack(codex)));

        // Marker data placed under ROOT in persistent data shows that the puzzle box sync copies
        // the compound to the client player.
        CompoundTag box = new CompoundTag();
        box.m_128405_("marker", 42);
        player.getPersistentData().m_128365_(PuzzleBoxPlayerData.ROOT, box);
        PuzzleBoxPlayerData.sync(player);
        assertEquals(42, Minecraft.m_91087_().f_91074_.getPersistentData().m_128469_(PuzzleBoxPlayerData.ROOT).m_128451_("marker"));

        CompoundTag watch = new CompoundTag();
        watch.m_128359_("title", "t5");
        send(new PocketWatchStateS2CPacket(watch));
        assertEquals(watch, PocketWatchClientState.snapshot());

        ResourceLocation spell = new ResourceLocation("mia", "t5_private");
        // The live cooldown map: 40 is stored for the spell, and a value of 0 removes the entry
        // instead of storing 0.
        Map<ResourceLocation, Integer> remaining = state(PrivateSpellCooldownService.class, "CLIENT_REMAINING");
        send(new PrivateSpellCooldownS2CPacket(spell, 40));
        assertEquals(40, remaining.get(spell));
        send(new PrivateSpellCooldownS2CPacket(spell, 0));
        assertFalse(remaining.containsKey(spell));
    }

    /**
     * For each off-field spell, the active packet keyed by the local UUID adds a client entry and
     * the inactive packet removes it. The client-side checks in OffFieldCastService,
     * DistantSeaOfFrostService and FirmamentLinkageService follow the same switch.
     */
    @Test
    void offFieldStatesFollowTheLocalCaster() {
        Map<UUID, ?> storms = state(OffFieldParticleClient.class, "STORMS");
        send(new StormStateS2CPacket(local, true, validSpell(), 6F, 3F));
        assertTrue(storms.containsKey(local));
        assertTrue((Boolean) state(OffFieldCastService.class, "CLIENT_STORM_ACTIVE"));
        send(StormStateS2CPacket.inactive(local));
        assertFalse(storms.containsKey(local));
        assertFalse((Boolean) state(OffFieldCastService.class, "CLIENT_STORM_ACTIVE"));

        Map<UUID, ?> fields = state(BladeMillRenderer.class, "FIELDS");
        send(new BladeMillStateS2CPacket(local, true, 4F, 2F, 9L, 1L));
        assertTrue(fields.containsKey(local));
        send(BladeMillStateS2CPacket.inactive(local));
        assertFalse(fields.containsKey(local));

        Map<UUID, ?> seas = state(DistantSeaOfFrostClient.class, "ACTIVE");
        send(new DistantSeaOfFrostStateS2CPacket(local, true, OVERWORLD, 0, 0, 60, 8F, 4F, 0L, 200L, 5L,
                validSpell(), InteractionHand.MAIN_HAND));
        assertTrue(seas.containsKey(local));
        assertTrue(DistantSeaOfFrostService.hasActive(Minecraft.m_91087_().f_91074_));
        send(DistantSeaOfFrostStateS2CPacket.inactive(local));
        assertFalse(seas.containsKey(local));
        assertFalse(DistantSeaOfFrostService.hasActive(Minecraft.m_91087_().f_91074_));

        Map<UUID, ?> firmaments = state(FirmamentLinkageRenderer.class, "FIELDS");
        send(new FirmamentLinkageStateS2CPacket(local, true, 5F, 5F, 99, new int[] {0, 0}, 3L, 1L, 400L));
        assertTrue(firmaments.containsKey(local));
        assertTrue(FirmamentLinkageService.hasActive(Minecraft.m_91087_().f_91074_));
        send(FirmamentLinkageStateS2CPacket.inactive(local));
        assertFalse(FirmamentLinkageService.hasActive(Minecraft.m_91087_().f_91074_));
    }

    /**
     * Caster and cast ids are random, so the entries cannot collide with other tests' state. Sizes
     * are taken before sending because these lists and maps are shared.
     */
    @Test
    void feySpellStatesAndDeltas() {
        UUID caster = UUID.randomUUID();
        UUID cast = UUID.randomUUID();
        Map<UUID, ?> mirrors = state(WaterMirrorClient.class, "MIRRORS");
        List<?> lances = state(WaterMirrorLanceRenderer.class, "LANCES");
        int lancesBefore = lances.size();
        send(WaterMirrorStateS2CPacket.active(caster, cast, OVERWORLD, 1L, 0F, 70F, 0F, 10L));
        assertTrue(mirrors.containsKey(caster));
        send(new WaterMirrorLancesS2CPacket(caster, cast, List.of(new WaterMirrorLancesS2CPacket.Lance(7, 1L, 9L, 2L, 1, 64, 1))));
        assertEquals(lancesBefore + 1, lances.size());
        send(new WaterMirrorLancesS2CPacket(caster, UUID.randomUUID(), List.of(new WaterMirrorLancesS2CPacket.Lance(7, 1L, 9L, 2L, 1, 64, 1))));
        assertEquals(lancesBefore + 1, lances.size(), "lances of another cast are dropped");
        // Clearing the mirror also drops its lance, bringing the list back to its earlier size.
        send(WaterMirrorStateS2CPacket.clear(caster, cast, OVERWORLD));
        assertFalse(mirrors.containsKey(caster));
        assertEquals(lancesBefore, lances.size());

        Map<?, ?> cells = state(CourtOfBlissClient.class, "CELLS");
        int cellsBefore = cells.size();
        // A state id taken from a freshly built block's default state gives a non-air cell, while
        // the second cell uses 0.
        int stone = Block.m_49956_(new Block(BlockBehaviour.Properties.m_284310_()).m_49966_());
        send(new CourtCellsS2CPacket(cast, List.of(new CourtCellsS2CPacket.Cell(11L, stone, 100L, (byte) 0, (byte) 1),
                new CourtCellsS2CPacket.Cell(12L, 0, 100L, (byte) 0, (byte) 1)), new long[0]));
        assertEquals(cellsBefore + 1, cells.size(), "air cells are skipped");
        // A removal list holding position 11 takes back the one cell that was kept.
        send(new CourtCellsS2CPacket(cast, List.of(), new long[] {11L}));
        assertEquals(cellsBefore, cells.size());

        Map<UUID, ?> symphonies = state(ThunderingSymphonyClient.class, "STATES");
        List<?> bursts = state(ThunderingSymphonyClient.class, "BURSTS");
        send(new SymphonyStateS2CPacket(caster, cast, true, OVERWORLD, 500L, 4L));
        assertTrue(symphonies.containsKey(caster));
        send(new SymphonyBurstS2CPacket(cast, new Vec3(1, 64, 1), 3F, 8L));
        // Bursts are matched by their toString containing the cast UUID. The inactive state then
        // removes the caster's entry and every burst of that cast.
        assertEquals(1, bursts.stream().filter(b -> b.toString().contains(cast.toString())).count());
        send(SymphonyStateS2CPacket.inactive(caster, cast));
        assertFalse(symphonies.containsKey(caster));
        assertTrue(bursts.stream().noneMatch(b -> b.toString().contains(cast.toString())));
    }

    /**
     * A tail count of -3 is stored as 0, and a beam adds one entry. The curse marker packet first
     * adds the owner, then removes it.
     */
    @Test
    void demonAndCurseStates() {
        UUID owner = UUID.randomUUID();
        Map<UUID, Integer> tails = state(BeastDriveClientState.class, "TAIL_COUNTS");
        List<?> beams = state(BeastDriveClientState.class, "BEAMS");
        send(BeastDriveStateS2CPacket.state(owner, -3, 12, 8F));
        assertEquals(0, tails.get(owner));
        int beamsBefore = beams.size();
        send(BeastDriveStateS2CPacket.beam(owner, 2, new Vec3(0, 64, 0), new Vec3(4, 64, 0), 10L, 5));
        assertEquals(beamsBefore + 1, beams.size());

        Collection<UUID> cursed = state(CurseMarkerClient.class, "ACTIVE");
        send(new CurseMarkerStateS2CPacket(owner, true));
        assertTrue(cursed.contains(owner));
        send(new CurseMarkerStateS2CPacket(owner, false));
        assertFalse(cursed.contains(owner));
    }

    /**
     * The first start names the_nether, so the effect stays null or keeps a different session. The
     * overworld start installs the session, and a stop with COMPLETE leaves the effect in place,
     * marked completed.
     */
    @Test
    void skyStatesApplyOnlyInTheirDimension() {
        UUID session = UUID.randomUUID();
        send(CrimsonSkyStateS2CPacket.start(session, new ResourceLocation("minecraft", "the_nether"), 1L, 2L, 0, 1, 0, 1, 0, 0, 0, 0, 1));
        Object effect = state(CrimsonSkyClient.class, "effect");
        assertTrue(effect == null || !session.equals(readField(effect, "sessionId")), "a start for another dimension is ignored");
        send(CrimsonSkyStateS2CPacket.start(session, OVERWORLD, 1L, 2L, 0, 1, 0, 1, 0, 0, 0, 0, 1));
        assertEquals(session, readField(state(CrimsonSkyClient.class, "effect"), "sessionId"));
        send(CrimsonSkyStateS2CPacket.stop(session, CrimsonSkyStateS2CPacket.Stage.COMPLETE));
        assertEquals(true, readField(state(CrimsonSkyClient.class, "effect"), "completed"));

        UUID owner = UUID.randomUUID();
        UUID cast = UUID.randomUUID();
        // Star of Calvaria visuals keep the whole packet per owner, which is read back through its
        // packet field to check the cast id.
        Map<UUID, ?> visuals = state(StarOfCalvariaClient.class, "VISUALS");
        send(new StarOfCalvariaStateS2CPacket(owner, cast, StarOfCalvariaStateS2CPacket.Stage.PREPARING, OVERWORLD,
                1L, 40L, 0L, 3L, 1F, 0F, 2F, 0, 0, 0, 64, 0));
        assertTrue(visuals.containsKey(owner));
        assertEquals(cast, ((StarOfCalvariaStateS2CPacket) readField(visuals.get(owner), "packet")).castId());
    }

    /**
     * The same ray is sent twice with burst id 777. The burst set records the id, and only three
     * particles appear, one per ray plus a single burst, so the repeated id adds no second burst.
     */
    @Test
    void elementalVisualsSpawnOnTheClientLevel() {
        ClientLevel client = Minecraft.m_91087_().f_91073_;
        Collection<?> bursts = state(ElementalBeamClient.class, "RENDERED_BURSTS");
        int particles = client.addedParticles.size();
        Vec3 center = new Vec3(3, 70, 3);
        ElementalBeamS2CPacket ray = new ElementalBeamS2CPacket(new Vec3(0, 64, 0), new Vec3(6, 64, 0), center, 1.8F,
                0xFF8800, 0.4F, 8, 777L, 0, false, new Vec3(0, 1, 0));
        send(ray);
        send(ray);
        assertTrue(bursts.stream().anyMatch(k -> k.toString().contains("777")));
        assertEquals(particles + 3, client.addedParticles.size(), "two rays, one burst per pulse and centre");

        // The lightning packet must add exactly 8 particles to the client level.
        particles = client.addedParticles.size();
        send(new ElementalLightningS2CPacket(new Vec3(0, 64, 0), new Vec3(0, 70, 0), 0xFFFFFF, 0.1F, 5, 20));
        assertEquals(particles + 8, client.addedParticles.size(), "bolt count is capped at 8");
    }

    /**
     * Finds only fields declared directly on the object's runtime class, including private ones. A
     * field inherited from a superclass is not found and raises an AssertionError.
     */
    static Object readField(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
