/*
 * Loads gemstone definitions from the JSON resources in the gemstones folder on each data reload,
 * validates them, and publishes the valid ones as an immutable map keyed by item.
 * addReloadListener registers a fresh instance with the reload's condition context, and m_5787_
 * then parses each resource, groups the candidates by item and keeps only items claimed exactly
 * once. syncOnDatapack sends the full list to players through GemstoneDefinitionsSyncS2CPacket,
 * while addTooltip reads the client copy in GemstoneClientDefinitions rather than this server map.
 */
package com.belbevan.mia.spell.gemstone;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.network.GemstoneDefinitionsSyncS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side datapack gemstone definitions, synchronized to clients. */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GemstoneDefinitions extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    private static volatile Map<Item, GemstoneDefinition> byItem = Map.of();
    /**
     * This is the condition context of the reload that created this instance, used to evaluate
     * each file's conditions.
     */
    private final ICondition.IContext conditionContext;

    private GemstoneDefinitions(ICondition.IContext conditionContext) {
        super(GSON, "gemstones"); this.conditionContext = conditionContext;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
                         ProfilerFiller profiler) {
        Map<Item, List<GemstoneDefinition>> candidates = new LinkedHashMap<>();
        // Each resource has its own try, so a malformed file is logged and skipped while the rest
        // still load.
        for (var entry : resources.entrySet()) try {
            JsonObject json = GsonHelper.m_13918_(entry.getValue(), "gemstone definition");
            // Files whose conditions fail are skipped without any log.
            if (!CraftingHelper.processConditions(json, "conditions", conditionContext)) continue;
            ResourceLocation itemId = new ResourceLocation(GsonHelper.m_13906_(json, "item"));
            // An unknown item id is logged only as a warning, so a definition naming an
            // unregistered item drops out without being reported as invalid.
            if (!ForgeRegistries.ITEMS.containsKey(itemId)) {
                MnAIntegratedAdventures.LOGGER.warn("Disabling unresolved optional gemstone {} from {}",
                        itemId, entry.getKey());
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            GemstoneType type = GemstoneType.parse(GsonHelper.m_13906_(json, "type"));
            float performance = GsonHelper.m_13915_(json, "performance_multiplier");
            int capacity = GsonHelper.m_13927_(json, "mana_capacity");
            // NaN, infinite, zero or negative values throw here and are reported by the catch
            // below like any other parse failure.
            if (!Float.isFinite(performance) || performance <= 0F || capacity <= 0) {
                throw new IllegalArgumentException("performance_multiplier and mana_capacity must be positive");
            }
            candidates.computeIfAbsent(item, ignored -> new ArrayList<>())
                    .add(new GemstoneDefinition(entry.getKey(), item, itemId, type, performance, capacity));
        } catch (RuntimeException invalid) {
            // Missing or mistyped fields make GsonHelper throw a RuntimeException, which is also
            // caught and logged here.
            MnAIntegratedAdventures.LOGGER.error("Invalid gemstone definition {}", entry.getKey(), invalid);
        }
        // Items claimed by more than one definition are rejected entirely.
        Map<Item, GemstoneDefinition> accepted = new HashMap<>();
        // For example, two files naming the same item leave that item with no definition at all,
        // and both resource ids are logged in insertion order.
        candidates.forEach((item, definitions) -> {
            if (definitions.size() == 1) accepted.put(item, definitions.get(0));
            else MnAIntegratedAdventures.LOGGER.error(
                    "Rejecting duplicate gemstone definitions for {}: {}", ForgeRegistries.ITEMS.getKey(item),
                    definitions.stream().map(GemstoneDefinition::resource).toList());
        });
        // The old map is replaced wholesale, so an item whose definition became invalid loses its
        // entry on this reload.
        byItem = Map.copyOf(accepted);
        MnAIntegratedAdventures.LOGGER.info("Loaded {} MIA gemstone definitions", accepted.size());
    }

    @Nullable public static GemstoneDefinition find(ItemStack stack) {
        return stack.m_41619_() ? null : byItem.get(stack.m_41720_());
    }

    /**
     * Returns an immutable snapshot whose order follows the map and is not fixed.
     */
    public static List<GemstoneDefinition> all() { return List.copyOf(byItem.values()); }

    public static void send(ServerPlayer player) {
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GemstoneDefinitionsSyncS2CPacket(all()));
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(new GemstoneDefinitions(event.getConditionContext()));
    }

    @SubscribeEvent
    public static void syncOnDatapack(OnDatapackSyncEvent event) {
        // A non-null player means only that player is synced; otherwise the definitions go to each
        // player returned by m_11314_.
        if (event.getPlayer() != null) send(event.getPlayer()); else event.getPlayerList().m_11314_().forEach(GemstoneDefinitions::send);
    }

    @SubscribeEvent
    public static void addTooltip(ItemTooltipEvent event) {
        // Uses the synced client copy, so no gemstone lines appear until definitions have reached
        // this side.
        GemstoneDefinition definition = GemstoneClientDefinitions.find(event.getItemStack());
        if (definition == null) return;
        int mana = GemstoneCharge.get(event.getItemStack(), definition);
        // Mana and capacity are passed as floats to the translation key.
        event.getToolTip().add(Component.m_237110_("item.mna.chargeable.mana", (float) mana, (float) definition.manaCapacity())
                .m_130940_(ChatFormatting.AQUA));
        event.getToolTip().add(Component.m_237115_("item.mna.chargeable.pedestalCharge")
                .m_130940_(ChatFormatting.AQUA));
    }
}
