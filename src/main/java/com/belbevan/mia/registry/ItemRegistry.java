/*
 * Registers every item the mod adds through one deferred register under the "mia" namespace. Most
 * entries pass a fresh Item.Properties with a per-item constructor. Two private helpers handle the
 * repeated shapes: simple for described ingredient items and dawnmakerVariant for the staged
 * Dawnmaker copies. CreativeTabRegistry and other registries read these RegistryObjects, which
 * have no value until the deferred register has fired.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.item.AlchemistsPocketWatchItem;
import com.belbevan.mia.item.CodexSummonItem;
import com.belbevan.mia.item.CrimsonDropletItem;
import com.belbevan.mia.item.DawnmakerItem;
import com.belbevan.mia.item.DescribedItem;
import com.belbevan.mia.item.GobletItem;
import com.belbevan.mia.item.soulstone.CorruptionSoulStoneItem;
import com.belbevan.mia.item.soulstone.SatisfactionSoulStoneItem;
import com.belbevan.mia.item.soulstone.ScepterSoulStoneItem;
import com.belbevan.mia.item.soulstone.TriumphSoulStoneItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ItemRegistry {
    /**
     * Must be declared before every field and before the helpers' first use, because the static
     * initializers run top to bottom and call ITEMS.register directly.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mia");

    public static final RegistryObject<Item> CODEX_SUMMON = ITEMS.register("codex_summon",
            () -> new CodexSummonItem(new Item.Properties().m_41487_(1)));
    /**
     * The base Dawnmaker passes stage 0; the six variants below pass stages 1 to 6 through
     * dawnmakerVariant, which builds the same properties chain.
     */
    public static final RegistryObject<Item> DAWNMAKER = ITEMS.register("dawnmaker",
            () -> new DawnmakerItem(new Item.Properties().m_41487_(1), 0));
    public static final RegistryObject<Item> DAWNMAKER_EIDOLON_I = dawnmakerVariant("dawnmaker_eidolon_i", 1);
    public static final RegistryObject<Item> DAWNMAKER_EIDOLON_II = dawnmakerVariant("dawnmaker_eidolon_ii", 2);
    public static final RegistryObject<Item> DAWNMAKER_EIDOLON_III = dawnmakerVariant("dawnmaker_eidolon_iii", 3);
    public static final RegistryObject<Item> DAWNMAKER_EIDOLON_IV = dawnmakerVariant("dawnmaker_eidolon_iv", 4);
    public static final RegistryObject<Item> DAWNMAKER_EIDOLON_V = dawnmakerVariant("dawnmaker_eidolon_v", 5);
    public static final RegistryObject<Item> DAWNMAKER_EIDOLON_VI = dawnmakerVariant("dawnmaker_eidolon_vi", 6);
    /**
     * A bare Item with default properties, with no subclass and no tooltip key; it is also absent
     * from the creative tab list.
     */
    public static final RegistryObject<Item> DYNAMIC_RESONANT_INGREDIENT = ITEMS.register("dynamic_resonant_ingredient",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SCEPTER_SOUL_STONE = ITEMS.register("scepter_soul_stone",
            () -> new ScepterSoulStoneItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> TRIUMPH_SOUL_STONE = ITEMS.register("triumph_soul_stone",
            () -> new TriumphSoulStoneItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SATISFACTION_SOUL_STONE = ITEMS.register("satisfaction_soul_stone",
            () -> new SatisfactionSoulStoneItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CORRUPTION_SOUL_STONE = ITEMS.register("corruption_soul_stone",
            () -> new CorruptionSoulStoneItem(new Item.Properties().m_41487_(1)));
    /**
     * Each simple entry gets a tooltip key from its own name, e.g. "brimstone_ichor" yields
     * "tooltip.mia.brimstone_ichor".
     */
    public static final RegistryObject<Item> BRIMSTONE_ICHOR = simple("brimstone_ichor");
    public static final RegistryObject<Item> BONE_ESSENCE = simple("bone_essence");
    public static final RegistryObject<Item> NECROTIC_EXTRACT = simple("necrotic_extract");
    public static final RegistryObject<Item> PSIONIC_MEMBRANE = simple("psionic_membrane");
    public static final RegistryObject<Item> DETONATING_BLOOD = simple("detonating_blood");
    public static final RegistryObject<Item> WITHER_MARROW = simple("wither_marrow");
    public static final RegistryObject<Item> EXHAUSTED_BRAIN = simple("exhausted_brain");
    public static final RegistryObject<Item> VERDANT_EYE = simple("verdant_eye");
    public static final RegistryObject<Item> PURGATORIAL_BLOOD = simple("purgatorial_blood");
    public static final RegistryObject<Item> LICH_MARROW = simple("lich_marrow");
    public static final RegistryObject<Item> ARCANE_BRAIN = simple("arcane_brain");
    public static final RegistryObject<Item> FAERY_EYE = simple("faery_eye");
    /**
     * The only item here whose properties call takes 16 instead of 1; the simple items and
     * DYNAMIC_RESONANT_INGREDIENT skip that call entirely.
     */
    public static final RegistryObject<Item> CRIMSON_DROPLET = ITEMS.register("crimson_droplet",
            () -> new CrimsonDropletItem(new Item.Properties().m_41487_(16)));

    public static final RegistryObject<Item> GOBLET = ITEMS.register("goblet",
            () -> new GobletItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ALCHEMISTS_POCKET_WATCH =
            ITEMS.register("alchemists_pocket_watch", () -> new AlchemistsPocketWatchItem(new Item.Properties().m_41487_(1)));

    private ItemRegistry() {
    }

    /**
     * The lambda captures name, so the registry path and the tooltip key always come from the same
     * string; e.g. simple("lich_marrow") registers "lich_marrow" with key
     * "tooltip.mia.lich_marrow".
     */
    private static RegistryObject<Item> simple(String name) {
        return ITEMS.register(name, () -> new DescribedItem(new Item.Properties(), "tooltip.mia." + name));
    }

    /**
     * eidolonStage is captured by the supplier and given to DawnmakerItem when the item is built,
     * not when this method runs.
     */
    private static RegistryObject<Item> dawnmakerVariant(String name, int eidolonStage) {
        return ITEMS.register(name, () -> new DawnmakerItem(new Item.Properties().m_41487_(1), eidolonStage));
    }
}
