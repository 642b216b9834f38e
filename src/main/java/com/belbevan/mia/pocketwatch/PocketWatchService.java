/*
 * Builds a per-player status snapshot tag on the server and sends it to that player's client in a
 * PocketWatchStateS2CPacket. A snapshot is sent only when it differs from the last one recorded.
 * Syncs run for every online player on every fifth END server tick, and immediately on login,
 * respawn and dimension change. LAST holds the latest snapshot per player UUID; it is pruned on
 * logout and cleared, along with the tick counter, on server stop. Spell-bearing entries go
 * through spellEntry, which attaches PocketWatchPotionDisplay data.
 */
package com.belbevan.mia.pocketwatch;

import com.belbevan.mia.combat.StarOfCalvariaService;
import com.belbevan.mia.compat.MagiChemCompat;
import com.belbevan.mia.curse.CurseService;
import com.belbevan.mia.enchantment.MnemonicEchoState;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.belbevan.mia.homology.HomologyFamily;
import com.belbevan.mia.homology.HomologyState;
import com.belbevan.mia.network.PocketWatchStateS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.belbevan.mia.spell.arcane_archer.ArcaneArrowState;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.FirmamentLinkageShape;
import com.belbevan.mia.spell.demon.BeastDriveService;
import com.belbevan.mia.spell.fey.WaterMirrorShape;
import com.belbevan.mia.spell.gemstone.GemstoneCastData;
import com.belbevan.mia.spell.gemstone.GemstoneCastDataHolder;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.belbevan.mia.spell.undead.DistantSeaOfFrostShape;
import com.belbevan.mia.vowblade.VowbladeData;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PocketWatchService {
    /**
     * Format number placed under "schema" at the root of every snapshot.
     */
    private static final int SCHEMA = 1;
    /**
     * Last snapshot recorded for each player, keyed by UUID, and compared against to suppress
     * repeated sends.
     */
    private static final Map<UUID, CompoundTag> LAST = new HashMap<>();
    /**
     * Counts END-phase server ticks only, because the phase check short-circuits before the
     * increment. It is reset to 0 on server stop.
     */
    private static int tickCounter;

    private PocketWatchService() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // With the counter at 4, the next END tick makes it 5 and triggers a sync. START phases
        // return without counting, so syncs happen every 5 END ticks.
        if (event.phase != TickEvent.Phase.END || ++tickCounter % 5 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry means the next sync for this UUID finds old null and sends
        // unconditionally.
        LAST.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clearing keeps snapshots left from one server run from suppressing sends in the next.
        LAST.clear();
        tickCounter = 0;
    }

    /**
     * The stored entry is replaced on every call, even when nothing is sent. The first call for a
     * player always sends because old is null.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag state = build(player);
        CompoundTag old = LAST.put(player.m_20148_(), state.m_6426_());
        // Only send when the snapshot changed since the last sync
        if (old != null && old.equals(state)) return;
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PocketWatchStateS2CPacket(state));
    }

    private static CompoundTag build(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        root.m_128405_("schema", SCHEMA);
        // Every section below is added only when it has content, so the client must treat every
        // key except schema as optional.
        int capacity = CrimsonBloodService.getCapacity(player);
        if (capacity > 0) {
            CompoundTag blood = new CompoundTag();
            blood.m_128405_("amount", CrimsonBloodService.getAmount(player));
            blood.m_128405_("capacity", capacity);
            root.m_128365_("crimson_blood", blood);
        }
        VowbladeHolder vow = findVowblade(player);
        if (vow != null) {
            VowbladeData.Data data = vow.data();
            CompoundTag blade = new CompoundTag();
            blade.m_128405_("level", data.level());
            if (!vow.itemId().isBlank()) blade.m_128359_("item", vow.itemId());
            ListTag modifiers = new ListTag();
            for (VowbladeData.Modifier modifier : data.modifiers()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("attribute", modifier.attributeId().toString());
                tag.m_128359_("name", modifier.name());
                tag.m_128347_("amount", modifier.amount());
                tag.m_128359_("operation", modifier.operation().name());
                modifiers.add(tag);
            }
            // The modifiers list is attached even when empty, unlike organs, imprints and the
            // other lists below. The item key is left out when the id is blank.
            blade.m_128365_("modifiers", modifiers);
            root.m_128365_("vowblade", blade);
        }
        ListTag organs = new ListTag();
        // Organs appear in FleshOrgan.values() order. Only LICH_MARROW and ARCANE_BRAIN carry a
        // stacks count.
        for (FleshOrgan organ : FleshOrgan.values()) {
            if (FleshSublimationState.has(player, organ)) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("id", organ.location().toString());
                if (organ == FleshOrgan.LICH_MARROW) tag.m_128405_("stacks", FleshSublimationState.lichStacks(player));
                if (organ == FleshOrgan.ARCANE_BRAIN) tag.m_128405_("stacks", FleshSublimationState.arcaneStacks(player));
                organs.add(tag);
            }
        }
        // The mod check comes first, so MagiChemCompat.hasImmortalHeart is only reached when
        // magichem is loaded. This entry has no stacks and is flagged alchemical.
        if (ModList.get().isLoaded("magichem") && MagiChemCompat.hasImmortalHeart(player)) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", "magichem:immortal_heart");
            tag.m_128379_("alchemical", true);
            organs.add(tag);
        }
        if (!organs.isEmpty()) root.m_128365_("organs", organs);
        ListTag imprints = new ListTag();
        for (MnemonicEchoState.SlotData slot : MnemonicEchoState.occupiedSlots(player)) {
            // Each imprint is a regular spell entry of kind "imprint", plus its slot id.
            CompoundTag tag = spellEntry(slot.spell(), slot.brew(), player, "imprint");
            tag.m_128405_("slot", slot.slotId());
            imprints.add(tag);
        }
        if (!imprints.isEmpty()) root.m_128365_("imprints", imprints);
        ListTag privateCooldowns = new ListTag();
        // A shape is listed only while its remaining ticks are positive. Storm's value comes from
        // OffFieldCastService, while the other three come from PrivateSpellCooldownService.
        addPrivateCooldown(privateCooldowns, SpellRegistry.STORM, OffFieldCastService.stormSpecialRemainingForMessage(player));
        addPrivateCooldown(privateCooldowns, SpellRegistry.FIRMAMENT_LINKAGE, PrivateSpellCooldownService.remainingTicks(player, FirmamentLinkageShape.PRIVATE_COOLDOWN_ID));
        addPrivateCooldown(privateCooldowns, SpellRegistry.WATER_MIRROR, PrivateSpellCooldownService.remainingTicks(player, WaterMirrorShape.PRIVATE_COOLDOWN_ID));
        addPrivateCooldown(privateCooldowns, SpellRegistry.DISTANT_SEA_OF_FROST, PrivateSpellCooldownService.remainingTicks(player, DistantSeaOfFrostShape.PRIVATE_COOLDOWN_ID));
        if (!privateCooldowns.isEmpty()) root.m_128365_("private_spell_cooldowns", privateCooldowns);
        ListTag persistent = new ListTag();
        addPayload(persistent, "arcane_arrow", ArcaneArrowState.playerPayload(player), player);
        // Homology payloads are read only when their mod is loaded; the arcane arrow payload and
        // the curse template are checked for every player.
        if (ModList.get().isLoaded("irons_spellbooks")) addPayload(persistent, "sorcerers_homology", HomologyState.playerPayload(player, HomologyFamily.ISS), player);
        if (ModList.get().isLoaded("goety")) addPayload(persistent, "warlocks_homology", HomologyState.playerPayload(player, HomologyFamily.GOETY), player);
        CurseService.CurseTemplate curse = CurseService.template(player);
        if (curse != null) addSpellPayload(persistent, "bestow_curse", curse.spellTag(), curse.capturedBrew(), player);
        if (!persistent.isEmpty()) root.m_128365_("persistent", persistent);
        ListTag familiars = new ListTag();
        for (CompoundTag source : BeastDriveService.pocketWatchTails(player)) {
            CompoundTag tag = new CompoundTag();
            // The spell and captured_cast_potion compounds are copied only when present with type
            // 10, and the captured potion is stored under "brew". Guard values are copied whether
            // or not the source has them.
            if (source.m_128425_("spell", 10)) {
                tag.m_128365_("spell", source.m_128469_("spell").m_6426_());
            }
            if (source.m_128425_("captured_cast_potion", 10)) {
                tag.m_128365_("brew", source.m_128469_("captured_cast_potion").m_6426_());
            }
            tag.m_128350_("max_guard", source.m_128457_("max_guard"));
            tag.m_128350_("remaining_guard", source.m_128457_("remaining_guard"));
            // The recipe is parsed back from the copied spell. A familiar entry is kept even when
            // parsing fails or the recipe is invalid; it just lacks potion data.
            SpellRecipe recipe = SpellRecipe.fromNBT(tag.m_128469_("spell").m_6426_());
            if (recipe != null && recipe.isValid()) PocketWatchPotionDisplay.write(recipe, ItemStack.m_41712_(tag.m_128469_("brew")), player.m_284548_(), tag);
            familiars.add(tag);
        }
        if (!familiars.isEmpty()) root.m_128365_("familiars", familiars);
        // Star of Calvaria data is written last, straight into root.
        StarOfCalvariaService.writePocketWatch(player, root);
        return root;
    }

    private static void addPrivateCooldown(ListTag list, ResourceLocation shape, long remainingTicks) {
        if (remainingTicks <= 0L) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("shape", shape.toString());
        // Ticks rounded up to whole seconds, at least one
        tag.m_128405_("remaining_seconds", (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (remainingTicks + 19L) / 20L)));
        list.add(tag);
    }

    private static void addPayload(ListTag list, String type, CompoundTag payload, ServerPlayer player) {
        // A payload is skipped when it is null, when m_128456_() is true, or when it has no
        // type-10 "spell" compound. A missing brew becomes ItemStack.f_41583_.
        if (payload == null || payload.m_128456_() || !payload.m_128425_("spell", 10)) return;
        ItemStack brew = payload.m_128425_("brew", 10) ? ItemStack.m_41712_(payload.m_128469_("brew")) : ItemStack.f_41583_;
        addSpellPayload(list, type, payload.m_128469_("spell"), brew, player);
    }

    private static void addSpellPayload(ListTag list, String type, CompoundTag spellData, ItemStack brew, ServerPlayer player) {
        // Spell data that does not parse into a valid SpellRecipe is dropped silently, so a bad
        // payload removes only its own entry.
        SpellRecipe spell = SpellRecipe.fromNBT(spellData.m_6426_());
        if (spell == null || !spell.isValid()) return;
        CompoundTag tag = spellEntry(spell, brew, player, type);
        list.add(tag);
    }

    /**
     * Entry layout: kind, the spell as produced by writeToNBT, an optional brew, the optional
     * potion sub-tag, and gemstone data when the spell is a GemstoneCastDataHolder whose data is
     * non-null.
     */
    private static CompoundTag spellEntry(ISpellDefinition spell, ItemStack brew, ServerPlayer player, String kind) {
        CompoundTag tag = new CompoundTag();
        CompoundTag spellTag = new CompoundTag();
        spell.writeToNBT(spellTag);
        tag.m_128359_("kind", kind);
        tag.m_128365_("spell", spellTag);
        if (brew != null && !brew.m_41619_()) tag.m_128365_("brew", brew.m_41739_(new CompoundTag()));
        // Called even without a brew, since write returns early when brew is null, when m_41619_()
        // is true, or when there is no CAST_POTION part.
        PocketWatchPotionDisplay.write(spell, brew, player.m_284548_(), tag);
        if (spell instanceof GemstoneCastDataHolder holder) {
            GemstoneCastData gem = holder.mia$getGemstoneCastData();
            if (gem != null) tag.m_128365_("gemstone", gem.toTag());
        }
        return tag;
    }

    /**
     * Searches f_35974_, then f_35975_, then m_21206_, and returns the first stack whose data
     * names this player as owner and carries the assigned blade UUID. Returns null when no blade
     * is assigned or no stack matches.
     */
    private static VowbladeHolder findVowblade(ServerPlayer player) {
        UUID blade = VowbladeData.assignedBlade(player);
        if (blade == null) return null;
        List<ItemStack> stacks = new ArrayList<>();
        stacks.addAll(player.m_150109_().f_35974_);
        stacks.addAll(player.m_150109_().f_35975_);
        stacks.add(player.m_21206_());
        for (ItemStack stack : stacks) {
            VowbladeData.Data data = VowbladeData.read(stack);
            if (data != null && player.m_20148_().equals(data.owner()) && blade.equals(data.blade())) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // A missing registry key gives an empty item id, which build then leaves out.
                return new VowbladeHolder(data, key == null ? "" : key.toString());
            }
        }
        return null;
    }

    /**
     * Pairs the matched blade data with the item's registry id string.
     */
    private record VowbladeHolder(VowbladeData.Data data, String itemId) {
    }
}
