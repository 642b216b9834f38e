/*
 * Turns the item stacks in a construct hat's display slots into a versioned program compound and
 * reads its entries back. build accepts up to 18 slots: potion containers are stored as
 * single-item copies, and spells are stored only if they parse, are valid, have a shape, need no
 * mandatory or external reagents, and use no denied part. Each rejected spell increments a counter
 * that BuildResult reports. entries returns items only when both stored version numbers exactly
 * match the current constants, so programs built under other numbers read as empty. The has*
 * checks report whether the hat carries each of three enchantments.
 */
package com.belbevan.mia.construct;

import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.mna.api.affinity.Affinity;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public final class ConstructProgramData {

    public static final String TAG_PROGRAM = "mia_construct_program";
    /**
     * Both numbers are compared exactly in entries; changing either makes every stored program
     * read as empty.
     */
    public static final int VERSION = 2;
    public static final int VALIDATOR_VERSION = 1;

    /**
     * Spell parts that disqualify a spell; such spells are counted under blacklisted.
     */
    private static final Set<ResourceLocation> DENIED_PARTS = Set.of(
        id("shapes/eldritch_imprint"),
        id("shapes/skyfire"),
        id("shapes/spellblade_scar"),
        id("shapes/storm"),
        id("shapes/blade_mill"),
        id("shapes/sorcerers_homology"),
        id("shapes/warlocks_homology"),
        id("components/erase_imprint"),
        id("components/manual_automation"),
        id("components/my_pace")
    );

    /**
     * Parts whose mandatory reagents come from outside the recipe's reagent list;
     * any spell containing one of these parts is rejected at build time.
     */
    private static final Set<ResourceLocation> EXTERNAL_REQUIRED_REAGENT_PARTS = Set.of(
        id("components/mana_burst_gems"),
        id("components/cast_potion")
    );

    private ConstructProgramData() {}

    /**
     * The count fields record how many slots ended in each outcome; empty slots and stacks that
     * are neither potion nor spell are not counted.
     */
    public record BuildResult(
        CompoundTag program,
        int spells,
        int potions,
        int invalid,
        int reagent,
        int blacklisted
    ) {}

    public record Entry(int slot, String kind, CompoundTag data) {
        /**
         * Parses the stored recipe again on each call; callers that need it repeatedly should keep
         * the result.
         */
        public SpellRecipe spell() { return SpellRecipe.fromNBT(data.m_128469_("spell")); }
        public int spellTier() { return data.m_128451_("spell_tier"); }
        public Affinity affinity() {
            // Falls back to UNKNOWN when the stored name matches no constant, instead of throwing.
            try { return Affinity.valueOf(data.m_128461_("shifted_affinity")); }
            catch (IllegalArgumentException ignored) { return Affinity.UNKNOWN; }
        }
        public boolean channelled() { return data.m_128471_("channelled"); }
        public ItemStack potion() { return ItemStack.m_41712_(data.m_128469_("stack")); }
    }

    public static boolean hasArcane(ItemStack hat) {
        return EnchantmentHelper.m_44843_(MIAEnchantmentRegistry.ARCANE_BOMBARDMENT.get(), hat) > 0;
    }

    public static boolean hasPotion(ItemStack hat) {
        return EnchantmentHelper.m_44843_(MIAEnchantmentRegistry.POTION_SPRAYING.get(), hat) > 0;
    }

    public static boolean hasAegis(ItemStack hat) {
        return EnchantmentHelper.m_44843_(MIAEnchantmentRegistry.RUNIC_AEGIS.get(), hat) > 0;
    }

    /** Builds a program NBT compound from up to the first 18 display slots. */
    public static BuildResult build(Level level, List<ItemStack> displaySlots) {
        ListTag entries = new ListTag();
        int spells = 0;
        int potions = 0;
        int invalid = 0;
        int reagent = 0;
        int blacklisted = 0;
        // At most 18 slots are read, and each entry keeps its slot index, so skipped slots leave
        // gaps in the indices.
        for (int slot = 0; slot < Math.min(18, displaySlots.size()); slot++) {
            ItemStack stack = displaySlots.get(slot);
            if (stack.m_41619_()) continue;

            // Accepted potion containers: vanilla potions (drinkable, splash, lingering)
            // and Goety brews. Anything else is checked for a spell.
            if (CastPotionReagentTracker.classify(stack) != null) {
                // The copy is reduced to a count of 1, so a stack of potions is stored as a single
                // potion.
                ItemStack one = stack.m_41777_();
                one.m_41764_(1);
                CompoundTag entry = baseEntry(slot, "potion");
                entry.m_128365_("stack", one.m_41739_(new CompoundTag()));
                entries.add(entry);
                potions++;
                continue;
            }
            if (!SpellRecipe.stackContainsSpell(stack)) continue;

            try {
                SpellRecipe spell = SpellRecipe.fromNBT(stack.m_41783_());
                if (!spell.isValid() || spell.getShape() == null) {
                    invalid++;
                    continue;
                }
                // Spells with any non-optional reagent are not accepted.
                boolean needsReagents = !spell.getReagents(null, null, null).stream()
                    .filter(r -> !r.getOptional()).toList().isEmpty();
                // Parts with externally sourced mandatory reagents are rejected as well.
                boolean needsExternal = EXTERNAL_REQUIRED_REAGENT_PARTS.stream()
                    .anyMatch(spell::containsPart);
                // The reagent check runs before the denied-part check, so a spell that fails both
                // is counted under reagent, not blacklisted.
                if (needsReagents || needsExternal) {
                    reagent++;
                    continue;
                }
                if (DENIED_PARTS.stream().anyMatch(spell::containsPart)) {
                    blacklisted++;
                    continue;
                }
                CompoundTag recipe = new CompoundTag();
                spell.writeToNBT(recipe);
                CompoundTag entry = baseEntry(slot, "spell");
                entry.m_128365_("spell", recipe);
                entry.m_128405_("spell_tier", spell.getTier(level));
                entry.m_128359_("shifted_affinity",
                    spell.getHighestAffinity().getShiftAffinity().name());
                entry.m_128379_("channelled", spell.isChanneled());
                entries.add(entry);
                spells++;
            } catch (RuntimeException ex) {
                invalid++;
            }
        }
        CompoundTag program = new CompoundTag();
        program.m_128405_("version", VERSION);
        program.m_128405_("validator_version", VALIDATOR_VERSION);
        program.m_128365_("entries", entries);
        return new BuildResult(program, spells, potions, invalid, reagent, blacklisted);
    }

    public static List<Entry> entries(ItemStack hat, String kind) {
        List<Entry> result = new ArrayList<>();
        CompoundTag root = hat.m_41783_();
        // A hat with no tag, or whose program key isn't a compound, gives an empty list.
        if (root == null || !root.m_128425_(TAG_PROGRAM, net.minecraft.nbt.Tag.TAG_COMPOUND)) return result;
        CompoundTag program = root.m_128469_(TAG_PROGRAM);
        if (program.m_128451_("version") != VERSION
                || program.m_128451_("validator_version") != VALIDATOR_VERSION) return result;
        ListTag list = program.m_128437_("entries", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries are matched on the stored kind string ("potion" or "spell" as written by
            // build), and the list keeps stored order.
            if (kind.equals(entry.m_128461_("kind"))) result.add(new Entry(entry.m_128451_("slot"), kind, entry));
        }
        return result;
    }

    private static CompoundTag baseEntry(int slot, String kind) {
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("slot", slot);
        entry.m_128359_("kind", kind);
        return entry;
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("mia", path);
    }
}
