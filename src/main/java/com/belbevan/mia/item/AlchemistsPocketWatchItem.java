/*
 * Builds a client-side tooltip for the pocket watch from an NBT snapshot held by
 * PocketWatchClientState, showing a profile header and then one page at a time. The tooltip method
 * draws the wisdom-tinted title and the viewer name first. pages() then scans the snapshot to
 * decide which pages exist, the stored page index is clamped, and renderPage() hands the selected
 * page to a renderer for its kind. pageCount() runs the same page scan, so code that steps through
 * pages sees the same count the tooltip uses. The renderers share small helpers for durations,
 * compact numbers, roman levels and the unknown marker.
 */
package com.belbevan.mia.item;

import com.belbevan.mia.client.AlchemistProfileClientState;
import com.belbevan.mia.client.PocketWatchClientState;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.gemstone.GemstoneType;
import com.belbevan.mia.util.DynamicTooltipText;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.spells.crafting.SpellRecipe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Item whose only added behavior is tooltip rendering; the colour constants below are start/end
 * pairs handed to DynamicTooltipText.flowing by the renderers.
 */
public final class AlchemistsPocketWatchItem extends Item {
  /**
   * Indexed by the clamped wisdom level 0..5, so both arrays must keep six entries in matching
   * order, with TITLE_END_COLORS[i] pairing with TITLE_START_COLORS[i].
   */
  private static final int[] TITLE_START_COLORS = {
      0xAEB9C4, 0x706A7C, 0xD9E8EE,
      0xD99A2E, 0x951C2B, 0xE3C36A};
  private static final int[] TITLE_END_COLORS = {
      0xF5DCA0, 0xD4C9E4, 0xFFFFFF,
      0xFFF0A0, 0xFF6B68, 0xFFFFFF};
  private static final int PLAYER_NAME_START = 0xD7B85F;
  private static final int PLAYER_NAME_END = 0xFFF8D6;
  private static final int CRIMSON_START = 0xA31429;
  private static final int CRIMSON_END = 0xFF4B4B;
  private static final int CALVARIA_NOBLE_START = 0x78E7FF;
  private static final int CALVARIA_NOBLE_END = 0xD8B8FF;
  private static final int CALVARIA_PREPARING = 0x9AA7C7;
  private static final int PAGE_TITLE_COLOR = 0xC7D6E5;
  private static final Gradient STORM_COOLDOWN =
      new Gradient(0x52639E, 0xB9D7FF);
  private static final Gradient FIRMAMENT_COOLDOWN =
      new Gradient(0x6546B8, 0xE0C7FF);
  private static final Gradient WATER_MIRROR_COOLDOWN =
      new Gradient(0x147F91, 0x8BE7D5);
  private static final Gradient FROST_COOLDOWN =
      new Gradient(0x438CC8, 0xD8F6FF);
  private static final Gradient DEFAULT_COOLDOWN =
      new Gradient(PAGE_TITLE_COLOR, 0xFFFFFF);
  private static final Gradient PURGATORIAL_BLOOD_ORGAN =
      new Gradient(0x8E1E35, 0xFF7181);
  private static final Gradient LICH_MARROW_ORGAN =
      new Gradient(0x6F778E, 0xD4D9F0);
  private static final Gradient ARCANE_BRAIN_ORGAN =
      new Gradient(0x6B3FA0, 0xD8B8FF);
  private static final Gradient FAERY_EYE_ORGAN =
      new Gradient(0x4B9A62, 0xA9E6B0);
  private static final Gradient IMMORTAL_HEART_ORGAN =
      new Gradient(0xB06BCA, 0xFFD08B);
  /**
   * The immortal heart is matched by this fixed id in organPalette, while the other organs are
   * matched through FleshOrgan constants.
   */
  private static final ResourceLocation IMMORTAL_HEART_ID =
      new ResourceLocation("magichem", "immortal_heart");
  private static final Gradient DEFAULT_ORGAN =
      new Gradient(PAGE_TITLE_COLOR, 0xFFFFFF);
  /**
   * Root-locale symbols keep the decimal separator a dot whatever the client language; the pattern
   * prints up to three fractional digits without trailing zeros and is used by compact() for
   * values below 1000.
   */
  private static final DecimalFormat NUMBER = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

  public AlchemistsPocketWatchItem(Properties properties) {
    super(properties);
  }

  /**
   * Draws the profile header and the currently selected page.
   */
  @Override
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    // Clamping keeps the lookup inside the six-entry colour arrays: a wisdom of 7 uses the
    // wisdom_5 key and colours, and a negative wisdom uses wisdom_0.
    int wisdom = Math.max(0, Math.min(5, AlchemistProfileClientState.wisdom()));
    String titleKey = "tooltip.mia.alchemists_pocket_watch.title.wisdom_" + wisdom;
    Component title = DynamicTooltipText.flowing(Component.m_237115_(titleKey).getString(), TITLE_START_COLORS[wisdom],
        TITLE_END_COLORS[wisdom]);
    tooltip.add(title.m_6881_().m_7220_(DynamicTooltipText.flowing(AlchemistProfileClientState.viewerName(),
        PLAYER_NAME_START, PLAYER_NAME_END)));

    // The page list is rebuilt from the snapshot on every tooltip draw, so pages appear and vanish
    // as soon as the snapshot changes.
    CompoundTag data = PocketWatchClientState.snapshot();
    List<Page> pages = pages(data);
    // Keep the selected page index within the available pages.
    PocketWatchClientState.clampPage(pages.size());
    // clampPage has to run before pages.get below; with no pages only the header is drawn, and the
    // spacer, page body and page-number footer are skipped.
    if (pages.isEmpty()) {
      return;
    }
    tooltip.add(Component.m_237119_());
    // Relies on the clampPage call above having brought the stored index into range of
    // pages.size().
    Page page = pages.get(PocketWatchClientState.page());
    Component pageTitle = Component.m_237110_(page.titleKey(), page.titleArgs());
    // The vowblade title gets the blade's item name appended; the parsed id is null when the
    // stored string is not a valid id, and then the plain title is kept.
    if (page.kind().equals("vowblade")) {
      ResourceLocation id = ResourceLocation
          .m_135820_(data.m_128469_("vowblade").m_128461_("item"));
      if (id != null) {
        pageTitle = pageTitle.m_6881_().m_7220_(Component.m_237113_(" ")).m_7220_(itemName(id));
      }
    }
    tooltip.add(pageTitle.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(PAGE_TITLE_COLOR))));
    renderPage(page, data, tooltip);
    tooltip.add(Component.m_237110_("tooltip.mia.alchemists_pocket_watch.page_number",
        // Display 1-based page numbers while keeping the storage index zero-based.
        PocketWatchClientState.page() + 1, pages.size())
        .m_130940_(ChatFormatting.DARK_GRAY));
  }

  /**
   * Returns the number of pages available.
   */
  public static int pageCount() {
    // Reads a fresh snapshot and applies the same rules as the tooltip, so the count matches what
    // the tooltip would show for that snapshot.
    return pages(PocketWatchClientState.snapshot()).size();
  }

  /**
   * Page order is fixed: crimson blood resources, vowblade, organs, the three imprint pages,
   * private cooldowns, one page per persistent entry, the Calvaria star, then one page per
   * familiar. Most checks test only that the key is present with the expected tag type, so an
   * empty compound still yields a page.
   */
  private static List<Page> pages(CompoundTag data) {
    List<Page> pages = new ArrayList<>();
    if (data.m_128425_("crimson_blood", 10)) {
      pages.add(Page.simple("special_resources"));
    }
    if (data.m_128425_("vowblade", 10)) {
      pages.add(Page.simple("vowblade"));
    }
    // The organs page needs the key present as a list and at least one compound element in it.
    if (data.m_128425_("organs", 9) && !data.m_128437_("organs", 10).isEmpty()) {
      pages.add(Page.simple("organs"));
    }
    ListTag imprints = data.m_128437_("imprints", 10);
    boolean hasGem = false;
    boolean hasPotion = false;
    boolean hasComponents = false;
    // One pass over all imprints sets three flags, so each imprint page appears at most once
    // however many imprints carry that data.
    for (Tag value : imprints) {
      CompoundTag imprint = (CompoundTag) value;
      hasGem |= imprint.m_128425_("gemstone", 10);
      hasPotion |= imprint.m_128425_("potion", 10);
      // Recipes that fail to parse or are invalid add nothing toward the components page.
      SpellRecipe recipe = SpellRecipe.fromNBT(imprint.m_128469_("spell").m_6426_());
      if (recipe != null && recipe.isValid()) {
        // The check skips the same two parts that renderImprintComponents skips, so when the
        // components page appears it has at least one component line.
        hasComponents |= recipe.getComponents().stream().anyMatch(
            c -> !SpellRegistry.CAST_POTION.equals(c.getPart().getRegistryName())
                && !SpellRegistry.MANA_BURST_GEMS.equals(c.getPart().getRegistryName()));
      }
    }
    if (hasGem) {
      pages.add(Page.simple("eldritch_imprint.gemstone"));
    }
    if (hasPotion) {
      pages.add(Page.simple("eldritch_imprint.potion"));
    }
    if (hasComponents) {
      pages.add(Page.simple("eldritch_imprint.components"));
    }
    if (!data.m_128437_("private_spell_cooldowns", 10).isEmpty()) {
      pages.add(Page.simple("private_spell_cooldowns"));
    }
    // Each persistent entry becomes its own page keyed by its kind string; renderPage sends kinds
    // it has no case for to renderPersistent, which finds the entry by kind again.
    ListTag persistent = data.m_128437_("persistent", 10);
    for (int i = 0; i < persistent.size(); i++) {
      pages.add(Page.simple(persistent.m_128728_(i).m_128461_("kind")));
    }
    if (data.m_128425_("star_of_calvaria", 10)) {
      pages.add(Page.simple("star_of_calvaria"));
    }
    // Familiar pages carry their list index so renderFamiliar and the title arguments can find
    // that familiar; all other pages use index -1.
    ListTag familiars = data.m_128437_("familiars", 10);
    for (int i = 0; i < familiars.size(); i++) {
      pages.add(new Page("familiar", i));
    }
    return pages;
  }

  private static void renderPage(Page page, CompoundTag data, List<Component> tooltip) {
    // Dispatch is by kind string, so a new page kind needs a case here and a matching title
    // translation; any kind without a case, including each persistent kind, falls through to
    // renderPersistent.
    switch (page.kind()) {
      case "special_resources" -> renderResources(data, tooltip);
      case "vowblade" -> renderVowblade(data.m_128469_("vowblade"), tooltip);
      case "organs" -> renderOrgans(data.m_128437_("organs", 10), tooltip);
      case "eldritch_imprint.gemstone" -> renderGemstones(data.m_128437_("imprints", 10), tooltip);
      case "eldritch_imprint.potion" -> renderImprintPotions(data.m_128437_("imprints", 10), tooltip);
      case "eldritch_imprint.components" -> renderImprintComponents(data.m_128437_("imprints", 10), tooltip);
      case "private_spell_cooldowns" -> renderPrivateSpellCooldowns(
          data.m_128437_("private_spell_cooldowns", 10), tooltip);
      case "star_of_calvaria" -> renderStarOfCalvaria(data.m_128469_("star_of_calvaria"), tooltip);
      case "familiar" -> renderFamiliar(data.m_128437_("familiars", 10).m_128728_(page.index()), tooltip);
      default -> renderPersistent(data.m_128437_("persistent", 10), page.kind(), tooltip);
    }
  }

  /**
   * The translated line is flattened to a string because flowing takes plain text and colours all
   * of it as one gradient.
   */
  private static void renderResources(CompoundTag data, List<Component> tooltip) {
    CompoundTag blood = data.m_128469_("crimson_blood");
    String text = Component.m_237110_(
        "tooltip.mia.alchemists_pocket_watch.resource.crimson_blood",
        blood.m_128451_("amount"),
        blood.m_128451_("capacity")).getString();
    tooltip.add(DynamicTooltipText.flowing(text, CRIMSON_START, CRIMSON_END));
  }

  /**
   * Each entry stores remaining time in seconds; multiplying by 20 gives ticks for formatDuration,
   * so 125 seconds becomes 2500 ticks and prints as 02:05.
   */
  private static void renderPrivateSpellCooldowns(ListTag cooldowns, List<Component> tooltip) {
    for (Tag value : cooldowns) {
      CompoundTag cooldown = (CompoundTag) value;
      ResourceLocation id = ResourceLocation.m_135820_(cooldown.m_128461_("shape"));
      // An invalid shape string gives the unknown marker; a valid id is used as a translation key
      // and coloured per shape.
      Component shape = id == null ? unknown() : coloredPrivateCooldownShape(id);
      tooltip.add(Component.m_237110_(
          "tooltip.mia.alchemists_pocket_watch.private_spell_cooldown.remaining",
          shape,
          formatDuration(cooldown.m_128451_("remaining_seconds") * 20)));
    }
  }

  /**
   * Four known shapes get their own gradients; every other id shares DEFAULT_COOLDOWN, which
   * starts at the page title colour.
   */
  private static Component coloredPrivateCooldownShape(ResourceLocation id) {
    Component name = Component.m_237115_(id.toString());
    Gradient palette = SpellRegistry.STORM.equals(id) ? STORM_COOLDOWN
        : SpellRegistry.FIRMAMENT_LINKAGE.equals(id) ? FIRMAMENT_COOLDOWN
        : SpellRegistry.WATER_MIRROR.equals(id) ? WATER_MIRROR_COOLDOWN
        : SpellRegistry.DISTANT_SEA_OF_FROST.equals(id) ? FROST_COOLDOWN
        : DEFAULT_COOLDOWN;
    return DynamicTooltipText.flowing(name.getString(), palette.start(), palette.end());
  }

  /**
   * The noble phantasm line is always printed; a "preparing" status adds the remaining time in the
   * preparing colour, "ready" adds a line in the noble gradient, and any other status adds
   * nothing.
   */
  private static void renderStarOfCalvaria(CompoundTag artifact, List<Component> tooltip) {
    tooltip.add(DynamicTooltipText.flowing(Component
        .m_237115_("tooltip.mia.alchemists_pocket_watch.star_of_calvaria.noble_phantasm")
        .getString(), CALVARIA_NOBLE_START, CALVARIA_NOBLE_END));
    if ("preparing".equals(artifact.m_128461_("status"))) {
      tooltip.add(Component.m_237110_(
          "tooltip.mia.alchemists_pocket_watch.star_of_calvaria.preparing",
          formatDuration(artifact.m_128451_("remaining_seconds") * 20))
          .m_130938_(style -> style.m_131148_(TextColor.m_131266_(CALVARIA_PREPARING))));
    } else if ("ready".equals(artifact.m_128461_("status"))) {
      tooltip.add(DynamicTooltipText.flowing(Component
          .m_237115_("tooltip.mia.alchemists_pocket_watch.star_of_calvaria.ready")
          .getString(), CALVARIA_NOBLE_START, CALVARIA_NOBLE_END));
    }
  }

  /**
   * The level is clamped to 1..4 for the translation key, so level 0 shows the stage 1 text and
   * level 6 shows stage 4; the bonuses header appears only when at least one modifier exists.
   */
  private static void renderVowblade(CompoundTag blade, List<Component> tooltip) {
    int level = blade.m_128451_("level");
    Component stage = Component.m_237115_("tooltip.mia.vowblade.level." + Math.max(1, Math.min(4, level)));
    tooltip.add(Component.m_237110_("tooltip.mia.alchemists_pocket_watch.label.stage", stage));
    ListTag modifiers = blade.m_128437_("modifiers", 10);
    if (modifiers.isEmpty()) {
      return;
    }
    tooltip.add(Component.m_237115_("tooltip.mia.alchemists_pocket_watch.section.bonuses").m_130940_(ChatFormatting.GOLD));
    for (Tag value : modifiers) {
      CompoundTag modifier = (CompoundTag) value;
      tooltip.add(renderVowbladeModifier(modifier));
    }
  }

  /**
   * Each line shows a readable amount plus a bracketed raw signature. For amount 0.25, ADDITION
   * gives "+0.25" and "[+0.25]", MULTIPLY_BASE gives "+25%" and "[+0.25x]", and MULTIPLY_TOTAL
   * gives "+25%" and "[x1.25]", the factor the total is scaled by.
   */
  private static Component renderVowbladeModifier(CompoundTag modifier) {
    double amount = modifier.m_128459_("amount");
    // Both the player-facing display and the raw modifier signature use Minecraft's operation semantics.
    String operation = modifier.m_128461_("operation");
    String displayAmount;
    String signature;
    switch (operation) {
      case "ADDITION" -> {
        displayAmount = signedAttributeNumber(amount);
        signature = "[" + signedAttributeNumber(amount) + "]";
      }
      case "MULTIPLY_BASE" -> {
        displayAmount = signedAttributeNumber(amount * 100.0D) + "%";
        signature = "[" + signedAttributeNumber(amount) + "x]";
      }
      case "MULTIPLY_TOTAL" -> {
        displayAmount = signedAttributeNumber(amount * 100.0D) + "%";
        signature = "[x" + attributeNumber(amount + 1.0D) + "]";
      }
      default -> {
        // Unknown operations are shown by name.
        displayAmount = signedAttributeNumber(amount);
        signature = "[" + operation + "]";
      }
    }
    Component primary = Component.m_237113_(displayAmount + " ")
        .m_7220_(displayModifierName(modifier.m_128461_("name"), modifier.m_128461_("attribute")))
        .m_130940_(ChatFormatting.BLUE);
    // Two leading spaces indent the line under the bonuses header, and the signature is grey after
    // the blue amount and name.
    return Component.m_237113_("  ")
        .m_7220_(primary)
        .m_7220_(Component.m_237113_(" " + signature).m_130940_(ChatFormatting.GRAY));
  }

  /**
   * Zero and positive values get an explicit plus; negatives already carry a minus from
   * formatting.
   */
  private static String signedAttributeNumber(double value) {
    return (value >= 0.0D ? "+" : "") + attributeNumber(value);
  }

  /**
   * Rounds to two decimals, then strips trailing zeros and a dangling dot: 1.5 becomes "1.50" and
   * then "1.5", 2.0 goes "2.00", "2.", "2", and 0.333 becomes "0.33".
   */
  private static String attributeNumber(double value) {
    return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  /**
   * Prefers the registered attribute's translated name. If the attribute id is invalid or
   * unregistered, it falls back to the stored name, translated if it contains a colon and shown
   * literally otherwise; a null or blank name gives the unknown marker.
   */
  private static Component displayModifierName(String stableName, String attributeId) {
    ResourceLocation id = ResourceLocation.m_135820_(attributeId);
    if (id != null) {
      Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
      if (attribute != null) {
        return Component.m_237115_(attribute.m_22087_());
      }
    }
    return stableName == null || stableName.isBlank() ? unknown() : stableName.contains(":")
        ? Component.m_237115_(stableName)
        : Component.m_237113_(stableName);
  }

  /**
   * Organs are reordered so alchemical ones come first, keeping their relative order within each
   * group, and a header is placed before each group that exists; the spacer before the magic
   * header appears only when an alchemical group came before it.
   */
  private static void renderOrgans(ListTag organs, List<Component> tooltip) {
    boolean hasAlchemical = false;
    ListTag ordered = new ListTag();
    for (Tag value : organs) {
      CompoundTag organ = (CompoundTag) value;
      if (organ.m_128471_("alchemical")) {
        hasAlchemical = true;
        ordered.add(value.m_6426_());
      }
    }
    for (Tag value : organs) {
      if (!((CompoundTag) value).m_128471_("alchemical")) {
        ordered.add(value.m_6426_());
      }
    }
    if (hasAlchemical) {
      tooltip.add(Component.m_237115_("tooltip.mia.alchemists_pocket_watch.section.alchemical_organs")
          .m_130940_(ChatFormatting.GRAY));
    }
    boolean addedMagicHeader = false;
    int index = 0;
    for (Tag value : ordered) {
      CompoundTag organ = (CompoundTag) value;
      boolean alchemical = organ.m_128471_("alchemical");
      if (!alchemical && !addedMagicHeader) {
        if (hasAlchemical) {
          tooltip.add(Component.m_237119_());
        }
        tooltip.add(Component.m_237115_("tooltip.mia.alchemists_pocket_watch.section.magic_organs")
            .m_130940_(ChatFormatting.GRAY));
        addedMagicHeader = true;
      }
      ResourceLocation id = ResourceLocation.m_135820_(organ.m_128461_("id"));
      Component name = id == null ? unknown() : itemName(id);
      // Names that render as the unknown text, which covers invalid ids and unregistered items,
      // are added plain without gradient or stack count; this also keeps organPalette from
      // receiving a null id.
      if (name.getString().equals(unknown().getString())) {
        tooltip.add(name);
        continue;
      }
      Gradient gradient = organPalette(id);
      Component line = DynamicTooltipText.flowing(name.getString(), gradient.start(),
          gradient.end());
      // A stack count of zero or less prints nothing, while 3 stacks appends " · 3".
      int stacks = organ.m_128451_("stacks");
      if (stacks > 0) {
        line = line.m_6881_().m_7220_(Component.m_237113_(" · " + stacks));
      }
      tooltip.add(line);
    }
  }

  /**
   * Compares in order against four FleshOrgan locations and the immortal heart id; any other id
   * uses DEFAULT_ORGAN.
   */
  private static Gradient organPalette(ResourceLocation id) {
    if (FleshOrgan.PURGATORIAL_BLOOD.location().equals(id)) {
      return PURGATORIAL_BLOOD_ORGAN;
    }
    if (FleshOrgan.LICH_MARROW.location().equals(id)) {
      return LICH_MARROW_ORGAN;
    }
    if (FleshOrgan.ARCANE_BRAIN.location().equals(id)) {
      return ARCANE_BRAIN_ORGAN;
    }
    if (FleshOrgan.FAERY_EYE.location().equals(id)) {
      return FAERY_EYE_ORGAN;
    }
    if (IMMORTAL_HEART_ID.equals(id)) {
      return IMMORTAL_HEART_ORGAN;
    }
    return DEFAULT_ORGAN;
  }

  /**
   * Uses the display name of a new stack of the registered item; an unregistered id gives the
   * unknown marker.
   */
  private static Component itemName(ResourceLocation id) {
    Item item = ForgeRegistries.ITEMS.getValue(id);
    return item == null ? unknown() : new ItemStack(item).m_41786_();
  }

  /**
   * Collects slot numbers per gemstone type and then prints one line per type. Imprints without a
   * gemstone are skipped, as are types that GemstoneType.parse rejects with a runtime exception.
   */
  private static void renderGemstones(ListTag imprints, List<Component> tooltip) {
    Map<GemstoneType, List<Integer>> slots = new EnumMap<>(GemstoneType.class);
    for (Tag value : imprints) {
      CompoundTag imprint = (CompoundTag) value;
      if (!imprint.m_128425_("gemstone", 10)) {
        continue;
      }
      GemstoneType type;
      try {
        type = GemstoneType.parse(imprint.m_128469_("gemstone").m_128461_("type"));
      } catch (RuntimeException ignored) {
        continue;
      }
      slots.computeIfAbsent(type, k -> new ArrayList<>()).add(imprint.m_128451_("slot"));
    }
    // Fixed print order Buster, Arts, Quick, Extra; any type outside this list is collected but
    // never printed.
    for (GemstoneType type : List.of(GemstoneType.BUSTER, GemstoneType.ARTS, GemstoneType.QUICK, GemstoneType.EXTRA)) {
      List<Integer> values = slots.get(type);
      if (values == null || values.isEmpty()) {
        continue;
      }
      // Slots print in ascending order, so slots 3 and 1 become "1, 3".
      values.sort(Comparator.naturalOrder());
      Component effect = Component.m_237115_(effectKey(type));
      String slotList = values.stream().map(String::valueOf).reduce((a, b) -> a + ", " + b).orElse("");
      // Extra gems use the normal effect text; the other types use the level 3 text.
      String translationKey = type == GemstoneType.EXTRA
          ? "tooltip.mia.alchemists_pocket_watch.eldritch_imprint.gem_effect.normal"
          : "tooltip.mia.alchemists_pocket_watch.eldritch_imprint.gem_effect.level_3";
      Component line = Component.m_237110_(
          translationKey,
          effect,
          Component.m_237110_("tooltip.mia.alchemists_pocket_watch.label.slots", slotList));
      // The gemstone type's text colour is applied over the whole line, including the effect name
      // and slot list.
      tooltip.add(line.m_6881_().m_130938_(style -> style.m_178520_(type.textColor())));
    }
  }

  /**
   * The switch expression has no default, so adding a GemstoneType constant requires a new case
   * here before the code compiles.
   */
  private static String effectKey(GemstoneType type) {
    return switch (type) {
      case BUSTER -> "effect.mia.buster_chain_crit_damage_up";
      case ARTS -> "effect.mia.arts_chain_anti_purge_defense";
      case QUICK -> "effect.mia.quick_chain_crit_chance_up";
      case EXTRA -> "effect.mia.buff_removal_resistance_up";
    };
  }

  /**
   * Without the advanced flag, each potion imprint shows a slot line and an effect-count summary
   * with the delivery note, and one hint line is added at the end. With the flag, the delivery
   * note follows the slot label and each effect and any delay are listed.
   */
  private static void renderImprintPotions(ListTag imprints, List<Component> tooltip) {
    boolean expanded = PocketWatchClientState.advanced();
    boolean foundPotion = false;
    for (Tag value : imprints) {
      CompoundTag imprint = (CompoundTag) value;
      CompoundTag potion = imprint.m_128469_("potion");
      // Imprints with a missing or empty potion compound are skipped, so they neither print nor
      // trigger the hint line.
      if (potion.m_128456_()) {
        continue;
      }
      foundPotion = true;
      // An imprint whose potion is flagged unknown shows only its slot followed by the unknown
      // marker.
      if (potion.m_128471_("unknown")) {
        tooltip.add(Component.m_237110_("tooltip.mia.alchemists_pocket_watch.label.slot", imprint.m_128451_("slot"))
            .m_6881_().m_7220_(unknown()));
        continue;
      }
      int effectCount = potion.m_128451_("effect_count");
      Component slotLabel = Component.m_237110_("tooltip.mia.alchemists_pocket_watch.label.slot", imprint.m_128451_("slot"));
      if (!expanded) {
        Component summary = Component.m_237110_("tooltip.mia.alchemists_pocket_watch.cast_potion.summary", effectCount)
            .m_130940_(ChatFormatting.GREEN);
        tooltip.add(slotLabel);
        tooltip.add(summary.m_6881_().m_7220_(deliveryNote(potion)));
        continue;
      }
      tooltip.add(slotLabel.m_6881_().m_7220_(deliveryNote(potion)));
      renderPotionEffects(potion, tooltip);
      renderDelay(potion, tooltip);
    }
    if (foundPotion && !expanded) {
      tooltip.add(Component.m_237115_("tooltip.mia.shift_hold.advanced_tooltips"));
    }
  }

  /**
   * Lists imprint-spell components without rendering the shape.
   */
  private static void renderImprintComponents(ListTag imprints, List<Component> tooltip) {
    // Invalid spells are skipped, as are the two parts that have other pages; the hint line is
    // added whenever not expanded, even if no component lines were printed.
    boolean expanded = PocketWatchClientState.advanced();
    for (Tag value : imprints) {
      CompoundTag imprint = (CompoundTag) value;
      SpellRecipe spell = SpellRecipe.fromNBT(imprint.m_128469_("spell").m_6426_());
      if (spell == null || !spell.isValid()) {
        continue;
      }
      for (IModifiedSpellPart<SpellEffect> component : spell.getComponents()) {
        ResourceLocation id = component.getPart().getRegistryName();
        // Cast Potion has its own page; Mana Burst gems are skipped.
        if (SpellRegistry.CAST_POTION.equals(id) || SpellRegistry.MANA_BURST_GEMS.equals(id)) {
          continue;
        }
        tooltip.add(Component.m_237115_(id.toString()).m_130940_(ChatFormatting.GREEN));
        if (expanded) {
          renderAttributes(component, tooltip);
        }
      }
    }
    if (!expanded) {
      tooltip.add(Component.m_237115_("tooltip.mia.shift_hold.advanced_tooltips"));
    }
  }

  private static void renderFamiliar(CompoundTag familiar, List<Component> tooltip) {
    // Guard values accept any numeric tag type and are shown compacted, so 1500.0 becomes "1.5K";
    // a missing value shows the unknown marker.
    Object remaining = familiar.m_128425_("remaining_guard", 99) ? compact(familiar.m_128457_("remaining_guard")) : unknown();
    Object maximum = familiar.m_128425_("max_guard", 99) ? compact(familiar.m_128457_("max_guard")) : unknown();
    tooltip.add(Component.m_237110_("tooltip.mia.alchemists_pocket_watch.label.guard", remaining, maximum));
    renderSpellEntry(familiar, tooltip);
  }

  /**
   * Renders the first entry whose kind matches the page kind; if none matches, only the unknown
   * marker is shown.
   */
  private static void renderPersistent(ListTag persistent, String kind, List<Component> tooltip) {
    for (Tag value : persistent) {
      CompoundTag entry = (CompoundTag) value;
      if (kind.equals(entry.m_128461_("kind"))) {
        renderSpellEntry(entry, tooltip);
        return;
      }
    }
    tooltip.add(unknown());
  }

  /**
   * The entry's potion compound is passed along for Cast Potion components, and shape drawing is
   * turned off.
   */
  private static void renderSpellEntry(CompoundTag entry, List<Component> tooltip) {
    SpellRecipe spell = SpellRecipe.fromNBT(entry.m_128469_("spell").m_6426_());
    if (spell == null || !spell.isValid()) {
      tooltip.add(unknown());
      return;
    }
    renderSpellComponents(spell, entry.m_128469_("potion"), tooltip, PocketWatchClientState.advanced(), false);
  }

  /**
   * Draws the shape first only when shape is true and the part exists, then each effect component
   * in order. Cast Potion goes to renderCastPotion with the stored potion data; other parts show
   * their translated id and, when advanced, their attribute values.
   */
  private static void renderSpellComponents(SpellRecipe spell, @Nullable CompoundTag potion, List<Component> tooltip,
      boolean advanced, boolean shape) {
    if (shape && spell.getShape() != null && spell.getShape().getPart() != null) {
      ResourceLocation id = spell.getShape().getPart().getRegistryName();
      tooltip.add(Component.m_237115_(id.toString()).m_130940_(ChatFormatting.GREEN));
      if (advanced) {
        renderAttributes(spell.getShape(), tooltip);
      }
    }
    for (IModifiedSpellPart<SpellEffect> component : spell.getComponents()) {
      ResourceLocation id = component.getPart().getRegistryName();
      if (SpellRegistry.CAST_POTION.equals(id)) {
        renderCastPotion(component, potion, tooltip, advanced);
        continue;
      }
      tooltip.add(Component.m_237115_(id.toString()).m_130940_(ChatFormatting.GREEN));
      if (advanced) {
        renderAttributes(component, tooltip);
      }
    }
    if (!advanced) {
      tooltip.add(Component.m_237115_("tooltip.mia.shift_hold.advanced_tooltips"));
    }
  }

  /**
   * Missing, empty or unknown-flagged potion data collapses to a single unknown line; otherwise
   * the summary shows the effect count and delivery note, and advanced mode adds the effects and
   * delay.
   */
  private static void renderCastPotion(IModifiedSpellPart<SpellEffect> component, @Nullable CompoundTag potion,
      List<Component> tooltip, boolean advanced) {
    if (potion == null || potion.m_128456_() || potion.m_128471_("unknown")) {
      tooltip.add(unknown());
      return;
    }
    int count = potion.m_128451_("effect_count");
    Component summary = Component.m_237110_("tooltip.mia.alchemists_pocket_watch.cast_potion.summary", count)
        .m_130940_(ChatFormatting.GREEN);
    tooltip.add(summary.m_6881_().m_7220_(deliveryNote(potion)));
    if (advanced && potion != null) {
      renderPotionEffects(potion, tooltip);
      renderDelay(potion, tooltip);
    }
  }

  /**
   * Adds one grey italic line per attribute the part contains, using the shared attribute display
   * key with the attribute's name and its value on this part.
   */
  private static void renderAttributes(IModifiedSpellPart<?> part, List<Component> tooltip) {
    for (var attribute : part.getContainedAttributes()) {
      tooltip.add(Component.m_237110_("item.mna.spell.attribute_display", attribute.name(), part.getValue(attribute))
          .m_130940_(ChatFormatting.GRAY).m_130940_(ChatFormatting.ITALIC));
    }
  }

  /**
   * The amplifier is zero-based and shown plus one, so amplifier 0 is "I" and amplifier 1 is "II".
   * Duration is read as ticks, and each effect's stored format name picks the line's formatting.
   */
  private static void renderPotionEffects(CompoundTag potion, List<Component> tooltip) {
    for (Tag value : potion.m_128437_("effects", 10)) {
      CompoundTag effect = (CompoundTag) value;
      Component name = effect.m_128461_("name").isBlank() ? unknown() : Component.m_237115_(effect.m_128461_("name"));
      Object level = effect.m_128425_("amplifier", 99) ? romanOrNumber(effect.m_128451_("amplifier") + 1) : unknown();
      Object duration = effect.m_128425_("duration", 99) ? formatDuration(effect.m_128451_("duration")) : unknown();
      Component line = Component.m_237110_("tooltip.mia.alchemists_pocket_watch.cast_potion.effect", name, level, duration);
      tooltip.add(line.m_6881_().m_130940_(effectStyle(effect.m_128461_("format"))));
    }
  }

  /**
   * Delay is stored in seconds and multiplied into ticks for formatDuration; a zero or negative
   * delay prints nothing.
   */
  private static void renderDelay(CompoundTag potion, List<Component> tooltip) {
    if (potion.m_128451_("delay") > 0) {
      tooltip.add(Component.m_237110_("tooltip.mia.alchemists_pocket_watch.cast_potion.delay",
          formatDuration(potion.m_128451_("delay") * 20)));
    }
  }

  /**
   * Returns an empty component for missing data and unrecognised delivery types, so callers can
   * always append it; lingering and goety gas deliveries also show the area lifetime.
   */
  private static Component deliveryNote(@Nullable CompoundTag potion) {
    if (potion == null || potion.m_128456_()) {
      return Component.m_237119_();
    }
    return switch (potion.m_128461_("delivery")) {
      case "splash" -> Component.m_237115_("tooltip.mia.alchemists_pocket_watch.cast_potion.splash");
      case "lingering" -> Component.m_237110_("tooltip.mia.alchemists_pocket_watch.cast_potion.lingering", areaLifetimeText(potion));
      case "goety_gas" -> Component.m_237110_("tooltip.mia.alchemists_pocket_watch.cast_potion.goety_gas", areaLifetimeText(potion));
      default -> Component.m_237119_();
    };
  }

  /**
   * Formats the area lifetime, or marks it unknown when it is missing.
   */
  private static Object areaLifetimeText(CompoundTag potion) {
    // The lifetime is read as ticks from any numeric tag type.
    return potion.m_128425_("area_lifetime", 99) ? formatDuration(potion.m_128451_("area_lifetime")) : unknown();
  }

  /**
   * Maps a formatting name to ChatFormatting regardless of case, so "gold" gives GOLD; names that
   * match no constant, including an empty string, fall back to WHITE.
   */
  private static ChatFormatting effectStyle(String format) {
    try {
      return ChatFormatting.valueOf(format.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return ChatFormatting.WHITE;
    }
  }

  /**
   * Levels 1 through 10 use roman numerals, larger ones plain digits, and zero or negatives print
   * "0": 4 gives "IV" and 12 gives "12".
   */
  private static String romanOrNumber(int value) {
    if (value > 10) {
      return Integer.toString(value);
    }

    return new String[] {"0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"}[Math.max(0, value)];
  }

  /**
   * Negative ticks clamp to zero, then whole seconds split into zero-padded minutes and seconds:
   * 2500 ticks is 125 seconds and prints 02:05, and minutes over 99 simply widen the field.
   */
  private static String formatDuration(int ticks) {
    int seconds = Math.max(0, ticks) / 20;
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * Divides by 1000 until the value is below 1000 or the last suffix is reached, so 2,500,000
   * becomes 2.5 at index 2 and prints "2.5M". Values under 1000 go through NUMBER, so 12.5 stays
   * "12.5", and negatives clamp to zero.
   */
  private static String compact(float value) {
    double normalized = Math.max(0.0D, value);
    String[] suffixes = {"", "K", "M", "B", "T", "Q"};
    int index = 0;
    while (normalized >= 1_000.0D && index < suffixes.length - 1) {
      normalized /= 1_000.0D;
      index++;
    }
    String number = index == 0 ? NUMBER.format(normalized) : String.format(Locale.ROOT, "%.1f", normalized);
    return number + suffixes[index];
  }

  /**
   * A new component is built on each call; renderOrgans compares against its text, so this key's
   * translation decides what counts as unknown there.
   */
  private static Component unknown() {
    return Component.m_237115_("tooltip.mia.alchemists_pocket_watch.unknown").m_130940_(ChatFormatting.OBFUSCATED);
  }

  /**
   * kind selects both the renderer and the title key, while index is meaningful only for familiar
   * pages.
   */
  private record Page(String kind, int index) {
    private static Page simple(String kind) {
      return new Page(kind, -1);
    }

    /**
     * All familiar pages share one title key, with their number supplied by titleArgs.
     */
    private String titleKey() {
      return "tooltip.mia.alchemists_pocket_watch.page."
          + (kind.equals("familiar") ? "beast_drive.familiar" : kind);
    }

    /**
     * The familiar total is read from a fresh snapshot; for example, the second of three familiars
     * gets the arguments 2 and 3.
     */
    private Object[] titleArgs() {
      return kind.equals("familiar")
          // Convert the internal slot to a visible 1-based familiar number.
          ? new Object[] {index + 1, PocketWatchClientState.snapshot().m_128437_("familiars", 10).size()}
          : new Object[0];
    }
  }

  /**
   * Start and end colours of a two-stop gradient passed to DynamicTooltipText.flowing.
   */
  private record Gradient(int start, int end) {
  }
}
