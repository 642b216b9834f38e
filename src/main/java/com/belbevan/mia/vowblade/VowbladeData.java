/*
 * Keeps a blade's binding in an item stack's custom data under one compound: owner and blade
 * UUIDs, a level, a schema version and a list of attribute modifiers. write builds that compound
 * from modifier specs and gives each modifier a UUID derived from the blade, the attribute and the
 * list position. read checks the compound and turns it back into an immutable Data record,
 * skipping bad modifier entries. The player side is separate: the blade UUID assigned to a player
 * sits in the player's persistent data, and can be copied from one player object to another.
 */
package com.belbevan.mia.vowblade;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class VowbladeData {
    /**
     * Key of the blade compound in the stack's custom data; read, hasRoot, write and clear look
     * only under this key.
     */
    public static final String ROOT = "mia_vowblade";
    /**
     * Key of the compound in the player's persistent data that holds the assigned blade UUID;
     * copyAssignment copies this whole compound.
     */
    public static final String PLAYER_ROOT = "mia:Vowblade";
    public static final String PLAYER_UUID = "vowblade_uuid";
    /**
     * write stores this in every blade, but read passes the stored value into Data without
     * comparing it to this constant.
     */
    public static final int SCHEMA_VERSION = 1;

    private static final String OWNER_UUID = "owner_uuid";
    private static final String BLADE_UUID = "blade_uuid";
    private static final String LEVEL = "level";
    private static final String ATTRIBUTES = "attributes";
    private static final String ATTRIBUTE = "attribute";
    private static final String NAME = "name";
    private static final String AMOUNT = "amount";
    private static final String OPERATION = "operation";
    private static final String UUID_KEY = "uuid";
    private static final String SCHEMA_VERSION_KEY = "schema_version";

    private VowbladeData() {
    }

    /**
     * Input to write; it has no UUID because write derives one from the blade, the attribute and
     * the spec's index.
     */
    public record ModifierSpec(ResourceLocation attributeId, String name, double amount, AttributeModifier.Operation operation) {
    }

    public record Modifier(UUID uuid, ResourceLocation attributeId, String name, double amount, AttributeModifier.Operation operation) {
    }

    public record Data(UUID owner, UUID blade, int level, int schemaVersion, List<Modifier> modifiers) {
        public Data {
            // Copies the list so a Data is a fixed snapshot; List.copyOf throws on a null list or
            // null elements.
            modifiers = List.copyOf(modifiers);
        }
    }

    /**
     * Returns null when the compound is missing, either UUID is absent, or the level is outside 1
     * to 4 (e.g. 0 or 5); a bad modifier entry is dropped instead of failing the whole read.
     */
    @Nullable
    public static Data read(ItemStack stack) {
        CompoundTag customData = stack.m_41783_();
        if (customData == null || !customData.m_128425_(ROOT, 10)) {
            return null;
        }
        CompoundTag root = customData.m_128469_(ROOT);
        if (!root.m_128403_(OWNER_UUID) || !root.m_128403_(BLADE_UUID)) {
            return null;
        }
        int level = root.m_128451_(LEVEL);
        if (level < 1 || level > 4) {
            return null;
        }
        List<Modifier> modifiers = new ArrayList<>();
        ListTag list = root.m_128437_(ATTRIBUTES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // A null here, as for text that is not a valid id, is filtered out just below.
            ResourceLocation attribute = ResourceLocation.m_135820_(tag.m_128461_(ATTRIBUTE));
            AttributeModifier.Operation operation = parseOperation(tag.m_128461_(OPERATION));
            // Entries with an unknown attribute, operation or missing UUID are skipped
            if (attribute == null || operation == null || !tag.m_128403_(UUID_KEY)) {
                continue;
            }
            modifiers.add(new Modifier(tag.m_128342_(UUID_KEY), attribute, tag.m_128461_(NAME), tag.m_128459_(AMOUNT), operation));
        }
        return new Data(root.m_128342_(OWNER_UUID), root.m_128342_(BLADE_UUID), level, root.m_128451_(SCHEMA_VERSION_KEY), modifiers);
    }

    public static boolean hasRoot(ItemStack stack) {
        CompoundTag customData = stack.m_41783_();
        return customData != null && customData.m_128425_(ROOT, 10);
    }

    /**
     * Replaces any earlier blade compound whole, so old modifiers do not survive; level is not
     * range-checked here, and read rejects a level outside 1 to 4.
     */
    public static void write(ItemStack stack, UUID owner, UUID blade, int level, List<ModifierSpec> specs) {
        CompoundTag root = new CompoundTag();
        root.m_128362_(OWNER_UUID, owner);
        root.m_128362_(BLADE_UUID, blade);
        root.m_128405_(LEVEL, level);
        root.m_128405_(SCHEMA_VERSION_KEY, SCHEMA_VERSION);

        ListTag attributes = new ListTag();
        for (int index = 0; index < specs.size(); index++) {
            ModifierSpec spec = specs.get(index);
            // Using the index means two specs for the same attribute, at positions 0 and 1, still
            // get different UUIDs.
            UUID modifierUuid = stableModifierUuid(blade, spec.attributeId(), index);
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(ATTRIBUTE, spec.attributeId().toString());
            tag.m_128359_(NAME, spec.name());
            tag.m_128347_(AMOUNT, spec.amount());
            // Stored as the enum name, which parseOperation reads back unchanged.
            tag.m_128359_(OPERATION, spec.operation().name());
            tag.m_128362_(UUID_KEY, modifierUuid);
            attributes.add(tag);
        }
        root.m_128365_(ATTRIBUTES, attributes);
        stack.m_41784_().m_128365_(ROOT, root);
    }

    /**
     * Removes only the blade compound; when nothing else is left, the stack's data is set to null
     * instead of being kept as an empty compound.
     */
    public static void clear(ItemStack stack) {
        CompoundTag customData = stack.m_41783_();
        if (customData == null) {
            return;
        }
        customData.m_128473_(ROOT);
        if (customData.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    @Nullable
    public static UUID assignedBlade(Player player) {
        CompoundTag root = player.getPersistentData().m_128469_(PLAYER_ROOT);
        return root.m_128403_(PLAYER_UUID) ? root.m_128342_(PLAYER_UUID) : null;
    }

    public static void assignBlade(Player player, UUID blade) {
        // When the player has no such compound yet, read methods return null.
        CompoundTag root = player.getPersistentData().m_128469_(PLAYER_ROOT);
        root.m_128362_(PLAYER_UUID, blade);
        // Written back so the entry exists even when the lookup gave a compound that was not yet
        // stored in the persistent data.
        player.getPersistentData().m_128365_(PLAYER_ROOT, root);
    }

    public static void copyAssignment(Player original, Player target) {
        if (original.getPersistentData().m_128425_(PLAYER_ROOT, 10)) {
            // Runs only when the original has the compound; otherwise the target's own entry, if
            // any, is left as it is.
            target.getPersistentData().m_128365_(PLAYER_ROOT, original.getPersistentData().m_128469_(PLAYER_ROOT).m_6426_());
        }
    }

    // Deterministic per blade, attribute and position, so the same modifier keeps its UUID across reads
    public static UUID stableModifierUuid(UUID blade, ResourceLocation attribute, int index) {
        // The same blade, attribute and index always give the same string and therefore the same
        // name-based UUID from nameUUIDFromBytes.
        String key = "mia:vowblade:" + blade + ":" + attribute + ":" + index;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    public static AttributeModifier.Operation parseOperation(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.toUpperCase(Locale.ROOT);
        String prefix = "ATTRIBUTEMODIFIER.OPERATION.";
        if (normalized.startsWith(prefix)) {
            normalized = normalized.substring(prefix.length());
        }
        // Accept MULTIPLY_FINAL as an alias of MULTIPLY_TOTAL
        if (normalized.equals("MULTIPLY_FINAL")) {
            normalized = "MULTIPLY_TOTAL";
        }
        try {
            return AttributeModifier.Operation.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
