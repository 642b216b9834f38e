/*
 * Draws and runs a client screen for a puzzle box menu that has two faces. The relic face shows
 * nine slots with locked and empty markers, and the analysis face covers the same slots with
 * process icons and a check mark for each solved analysis. A click on the small circle in the top
 * 94-pixel panel starts a 400 ms vortex animation. Halfway through, that animation flips the
 * relicFace flag, passes the new face to the menu and sends a button click to the server. The
 * background pass draws the panel, frame, node backgrounds and resting vortex; the main render
 * then adds the analysis overlay, the animation and the tooltips, with relic descriptions filled
 * from common config values.
 */
package com.belbevan.mia.puzzlebox.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.puzzlebox.PuzzleBoxMenu;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.puzzlebox.PuzzleBoxProcess;
import com.belbevan.mia.puzzlebox.PuzzleBoxRelics;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only view state; unlock count, slot contents and analysis results are read from the menu
 * on every frame.
 */
public final class PuzzleBoxScreen extends AbstractContainerScreen<PuzzleBoxMenu> {

    /**
     * These three textures use the mna namespace; the background is sampled as a 1000 by 1000
     * texture, so only its top-left 176 by 94 pixels appear.
     */
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("mna", "textures/gui/occulus_background.png");
    private static final ResourceLocation BORDER =
            new ResourceLocation("mna", "textures/gui/occulus_border.png");
    private static final ResourceLocation INVENTORY =
            new ResourceLocation("mna", "textures/gui/standalone_player_inventory.png");

    private static final ResourceLocation GLYPH =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_glyph.png");
    private static final ResourceLocation SLOT_FRAME =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_relic_slot_frame.png");
    private static final ResourceLocation SLOT_EMPTY =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_relic_slot_empty.png");
    private static final ResourceLocation SLOT_LOCKED =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_relic_slot_locked.png");
    private static final ResourceLocation VORTEX =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_vortex.png");
    private static final ResourceLocation SWITCH_TO_ANALYSES =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_switch_to_analyses.png");
    private static final ResourceLocation SWITCH_TO_RELICS =
            MnAIntegratedAdventures.id("textures/gui/puzzle_box_switch_to_relics.png");

    /**
     * Entry i is drawn over menu slot i on the analysis face and is looked up by hovered slot
     * index, so its nine entries must line up with the nine slots the loops walk.
     */
    private static final PuzzleBoxProcess[] PROCESS_DISPLAY_ORDER = {
            PuzzleBoxProcess.eldrin_altar,
            PuzzleBoxProcess.exaltation,
            PuzzleBoxProcess.illumination,
            PuzzleBoxProcess.manaweaving,
            PuzzleBoxProcess.coloration,
            PuzzleBoxProcess.fulmination,
            PuzzleBoxProcess.runesmithing,
            PuzzleBoxProcess.vitriolation,
            PuzzleBoxProcess.sublimation
    };

    private static final int SLOT_BACKGROUND = 0xFF00031E;
    /**
     * Matches both %s and %n$s; group 1 holds the 1-based position only in the numbered form.
     */
    private static final Pattern TOOLTIP_ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");
    /**
     * Centre of the switch circle relative to the screen's left and top; with radius 8, a point
     * counts as inside when its squared distance is at most 64.
     */
    private static final int CENTER_X = 88;
    private static final int CENTER_Y = 46;
    private static final int CENTER_RADIUS = 8;
    /**
     * Whole animation length; the face flips once progress reaches half, at 200 ms.
     */
    private static final long SWITCH_MILLIS = 400L;

    /**
     * relicFace is the face now shown; switching stays true from the click until progress reaches
     * 1; swappedThisAnimation makes the flip happen once per animation; switchStarted is the
     * wall-clock start in milliseconds.
     */
    private boolean relicFace = true;
    private boolean switching;
    private boolean swappedThisAnimation;
    private long switchStarted;

    /**
     * The 176 by 184 size covers the 94-high top panel plus the 90-high inventory strip drawn
     * under it.
     */
    public PuzzleBoxScreen(PuzzleBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 184;
        f_97731_ = 96;
        f_97729_ = -1000;
    }

    /**
     * The panel and inventory are drawn before blending is enabled; the glyph, frame, node
     * backgrounds and vortex then blend over them. The shader colour is reset to white so that no
     * leftover tint colours these layers.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        graphics.m_280163_(BACKGROUND, f_97735_, f_97736_, 0F, 0F, 176, 94, 1000, 1000);
        graphics.m_280163_(INVENTORY, f_97735_, f_97736_ + 94, 0F, 0F, 176, 90, 176, 90);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        graphics.m_280163_(GLYPH, f_97735_, f_97736_ + 5, 0F, 0F, 176, 84, 176, 84);
        renderFabricatedFrame(graphics);
        renderNodeBackgrounds(graphics);
        renderRestingVortex(graphics);
        RenderSystem.disableBlend();
    }

    /**
     * The analysis overlay comes after the container pass so it covers the slot items. The
     * animation follows, and tooltips come last so they sit above the veil.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!relicFace) renderAnalysisFace(graphics);
        renderSwitchAnimation(graphics);
        renderPuzzleBoxTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_(relicFace ? "gui.mia.puzzle_box.face.relics" : "gui.mia.puzzle_box.face.analyses"),
                8, 8, 0xDDD1EA, false);
        // Shows the unlocked slot count against the fixed total of nine.
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("gui.mia.puzzle_box.progress", f_97732_.unlockedSlots(), 9),
                154, 8, 0xDDD1EA, false);
    }

    /**
     * While an animation runs, every click is consumed and does nothing. In the top panel, a click
     * inside the circle starts the switch. For example, local (92, 50) is 4 and 4 from the centre,
     * and 32 ≤ 64. On the analysis face, other top-panel clicks are also consumed so the hidden
     * relic slots cannot be used. Clicks at y 94 and below always reach the container.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (switching) return true;
        double localX = mouseX - f_97735_;
        double localY = mouseY - f_97736_;
        if (localY < 94) {
            if (distanceSquared(localX, localY, CENTER_X, CENTER_Y) <= CENTER_RADIUS * CENTER_RADIUS) {
                switching = true;
                swappedThisAnimation = false;
                switchStarted = System.currentTimeMillis();
                return true;
            }
            if (!relicFace) return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * On the relic face, slots at or past the unlock count get the locked texture and unlocked
     * empty slots get the empty one. With 3 unlocked, slots 3 to 8 show as locked. The 18-pixel
     * frame sits one pixel outside each 16-pixel slot.
     */
    private void renderNodeBackgrounds(GuiGraphics graphics) {
        for (int index = 0; index < 9; index++) {
            Slot slot = f_97732_.m_38853_(index);
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            graphics.m_280509_(x, y, x + 16, y + 16, SLOT_BACKGROUND);
            if (relicFace) {
                if (index >= f_97732_.unlockedSlots())
                    graphics.m_280163_(SLOT_LOCKED, x, y, 0F, 0F, 16, 16, 16, 16);
                else if (!slot.m_6657_())
                    graphics.m_280163_(SLOT_EMPTY, x, y, 0F, 0F, 16, 16, 16, 16);
            }
            graphics.m_280163_(SLOT_FRAME, x - 1, y - 1, 0F, 0F, 18, 18, 18, 18);
        }
    }

    /**
     * Each process is paired with the slot at the same index, so the icon and check mark take that
     * slot's position. The pose pop at the end undoes the 300 forward shift for later drawing.
     */
    private void renderAnalysisFace(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        // Pushed forward so the backgrounds draw over the slot items rendered by the container screen.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 300);
        for (int index = 0; index < PROCESS_DISPLAY_ORDER.length; index++) {
            PuzzleBoxProcess process = PROCESS_DISPLAY_ORDER[index];
            Slot slot = f_97732_.m_38853_(index);
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            graphics.m_280509_(x, y, x + 16, y + 16, SLOT_BACKGROUND);
            renderProcessIcon(graphics, process, x, y);
            graphics.m_280163_(SLOT_FRAME, x - 1, y - 1, 0F, 0F, 18, 18, 18, 18);
            // The check mark is drawn near the slot's centre with a shadow.
            if (f_97732_.analysis(process).solved()) {
                graphics.m_280614_(this.f_96547_,
                        Component.m_237113_("✓").m_130940_(ChatFormatting.GREEN), x + 9, y + 8, 0x66FF88, true);
            }
        }
        graphics.m_280168_().m_85849_();
        RenderSystem.disableBlend();
    }

    /**
     * Six processes use a flat magichem texture and return early. The other three look up an mna
     * item by id and render it only when the lookup yields an item. Otherwise only the background
     * and frame show.
     */
    private void renderProcessIcon(GuiGraphics graphics, PuzzleBoxProcess process, int x, int y) {
        ResourceLocation dummy = switch (process) {
            case illumination -> magichemDummy("dummy_illumination");
            case vitriolation -> magichemDummy("dummy_vitriolation");
            case fulmination -> magichemDummy("sign_01_aries");
            case sublimation -> magichemDummy("sign_07_libra");
            case exaltation -> magichemDummy("sign_09_sagittarius");
            case coloration -> magichemDummy("sign_11_aquarius");
            default -> null;
        };
        if (dummy != null) {
            graphics.m_280163_(dummy, x, y, 0F, 0F, 16, 16, 16, 16);
            return;
        }
        ResourceLocation id = switch (process) {
            case manaweaving -> new ResourceLocation("mna", "manaweaving_altar");
            case eldrin_altar -> new ResourceLocation("mna", "eldrin_altar");
            case runesmithing -> new ResourceLocation("mna", "runic_anvil");
            default -> null;
        };
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item != null) {
            // Pulled back so the item stays below the veil and tooltips drawn at 400.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, 0, -100);
            graphics.m_280480_(new ItemStack(item), x, y);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Nothing is shown during the animation. At y 94 and below, the standard container tooltip is
     * used. The circle names the face a click would switch to. A hovered node gets a face-specific
     * tooltip, with every text wrapped at 180 pixels.
     */
    private void renderPuzzleBoxTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (switching) return;
        double localY = mouseY - f_97736_;
        if (localY >= 94) {
            m_280072_(graphics, mouseX, mouseY);
            return;
        }
        double localX = mouseX - f_97735_;
        if (distanceSquared(localX, localY, CENTER_X, CENTER_Y) <= CENTER_RADIUS * CENTER_RADIUS) {
            Component destination = Component.m_237115_(relicFace
                    ? "gui.mia.puzzle_box.switch_to_analyses" : "gui.mia.puzzle_box.switch_to_relics");
            graphics.m_280245_(this.f_96547_,
                    f_96547_.m_92923_(destination.m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE), 180),
                    mouseX, mouseY);
            return;
        }
        int hovered = hoveredNode(mouseX, mouseY);
        if (hovered < 0) return;
        if (relicFace) {
            Slot slot = f_97732_.m_38853_(hovered);
            List<FormattedCharSequence> lines = new ArrayList<>();
            if (hovered >= f_97732_.unlockedSlots())
                lines.addAll(f_96547_.m_92923_(Component.m_237115_("gui.mia.puzzle_box.slot.locked").m_130940_(ChatFormatting.GRAY), 180));
            else if (!slot.m_6657_())
                lines.addAll(f_96547_.m_92923_(Component.m_237115_("gui.mia.puzzle_box.slot.empty").m_130940_(ChatFormatting.GRAY), 180));
            else {
                // Only a stack whose item has a registry key gets the full relic tooltip; without
                // a key, the plain name is shown.
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(slot.m_7993_().m_41720_());
                if (id != null) {
                    renderRelicTooltip(graphics, slot.m_7993_(), id, mouseX, mouseY);
                    return;
                }
                lines.addAll(f_96547_.m_92923_(slot.m_7993_().m_41786_().m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE), 180));
            }
            graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
            return;
        }
        // On the analysis face, the status line is the process hint until revealed, then a solved
        // message, or else a key built from the puzzle id's path. A path of maze, for example,
        // gives puzzle.mia.maze.
        PuzzleBoxProcess process = PROCESS_DISPLAY_ORDER[hovered];
        PuzzleBoxPlayerData.Analysis analysis = f_97732_.analysis(process);
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(f_96547_.m_92923_(Component.m_237115_(process.nameKey()).m_130940_(ChatFormatting.GOLD), 180));
        Component status;
        if (!analysis.revealed()) status = Component.m_237115_(process.hintKey());
        else if (analysis.solved()) status = Component.m_237115_("gui.mia.puzzle_box.hint.solved");
        else status = Component.m_237115_("puzzle.mia." + analysis.puzzle().m_135815_());
        lines.addAll(f_96547_.m_92923_(status.m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE), 180));
        graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Keys come from the item id's path; path foo reads tooltip.mia.puzzle_box.relic.foo.power and
     * .description. The stack is passed with the three lines to the tooltip call.
     */
    private void renderRelicTooltip(GuiGraphics graphics, net.minecraft.world.item.ItemStack stack,
                                    ResourceLocation id, int mouseX, int mouseY) {
        String baseKey = "tooltip.mia.puzzle_box.relic." + id.m_135815_();
        List<Component> lines = List.of(
                stack.m_41786_().m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237115_(baseKey + ".power").m_130940_(ChatFormatting.GOLD),
                localizedDescription(baseKey + ".description", relicTooltipArgs(id)));
        graphics.renderComponentTooltip(f_96547_, lines, mouseX, mouseY, stack);
    }

    /**
     * The array order must match the placeholder numbering in each description. Homestead ticks
     * are divided by 20, so 30 ticks shows as 1.5 s. The astro tick count is singular only at
     * exactly 1. A relic not listed here gets no arguments, so its placeholders print as literal
     * grey text.
     */
    private static Component[] relicTooltipArgs(ResourceLocation id) {
        if (id.equals(PuzzleBoxRelics.WEATHER_FAIRY_STAFF)) return new Component[] {
                percentValue(MIACommonConfig.PUZZLE_BOX_WEATHER_DAMAGE_RATIO.get())
        };
        if (id.equals(PuzzleBoxRelics.KEY_OF_HOMESTEAD)) {
            double seconds = MIACommonConfig.PUZZLE_BOX_HOMESTEAD_INVULNERABILITY_TICKS.get() / 20D;
            return new Component[] { tooltipValue(formatNumber(seconds) + " s") };
        }
        if (id.equals(PuzzleBoxRelics.RUNIC_MALUS)) return new Component[] {
                percentValue(MIACommonConfig.PUZZLE_BOX_RUNIC_ECHO_DAMAGE_RATIO.get())
        };
        if (id.equals(PuzzleBoxRelics.ASTRO_BLADE)) {
            int ticks = MIACommonConfig.PUZZLE_BOX_ASTRO_IFRAME_REDUCTION.get();
            return new Component[] {
                    percentValue(MIACommonConfig.PUZZLE_BOX_ASTRO_SPELL_DAMAGE.get()),
                    tooltipValue(ticks + (ticks == 1 ? " tick" : " ticks"))
            };
        }
        if (id.equals(PuzzleBoxRelics.CRYSTALLIZED_WIND)) return new Component[] {
                tooltipValue(formatNumber(MIACommonConfig.PUZZLE_BOX_TAILWIND_DISTANCE.get())),
                percentValue(MIACommonConfig.PUZZLE_BOX_TAILWIND_DAMAGE_PER_STACK.get())
        };
        if (id.equals(PuzzleBoxRelics.BOUND_CHARM)) return new Component[] {
                tooltipValue(formatNumber(MIACommonConfig.PUZZLE_BOX_BOUND_SPELL_DAMAGE_PER_LEVEL.get()))
        };
        if (id.equals(PuzzleBoxRelics.INFINITE_LAVA_JUG)) return new Component[] {
                percentValue(MIACommonConfig.PUZZLE_BOX_PURGATORIAL_MULTIPLIER.get()),
                percentValue(MIACommonConfig.PUZZLE_BOX_GREEN_FLAME_DAMAGE_RATIO.get())
        };
        return new Component[0];
    }

    // Splits the translated text at %s / %n$s placeholders and inserts the styled arguments in their place.
    private static Component localizedDescription(String key, Component[] arguments) {
        // Plain text pieces become grey while arguments keep their own aqua style.
        String translated = Language.m_128107_().m_6834_(key);
        Matcher matcher = TOOLTIP_ARGUMENT.matcher(translated);
        MutableComponent result = Component.m_237119_();
        int cursor = 0;
        // Only unnumbered %s advances this counter. In "%s then %2$s" with arguments A and B, %s
        // takes index 0 (A), %2$s maps to index 1 (B), and the counter does not move.
        int sequentialIndex = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor)
                result.m_7220_(Component.m_237113_(translated.substring(cursor, matcher.start()))
                        .m_130940_(ChatFormatting.GRAY));
            int argumentIndex = matcher.group(1) == null
                    ? sequentialIndex++ : Integer.parseInt(matcher.group(1)) - 1;
            // An index out of range, including -1 from %0$s, keeps the placeholder text as literal
            // grey.
            if (argumentIndex >= 0 && argumentIndex < arguments.length) result.m_7220_(arguments[argumentIndex]);
            else result.m_7220_(Component.m_237113_(matcher.group()).m_130940_(ChatFormatting.GRAY));
            cursor = matcher.end();
        }
        // The text after the last placeholder is added here, or the whole string when none
        // matched.
        if (cursor < translated.length())
            result.m_7220_(Component.m_237113_(translated.substring(cursor)).m_130940_(ChatFormatting.GRAY));
        return result;
    }

    /**
     * A ratio of 0.25 becomes 25.0 and then shows as "25%".
     */
    private static Component percentValue(double ratio) {
        return tooltipValue(formatNumber(ratio * 100D) + "%");
    }

    private static Component tooltipValue(String value) {
        return Component.m_237113_(value).m_130940_(ChatFormatting.AQUA);
    }

    /**
     * BigDecimal.valueOf goes through the double's decimal string, stripTrailingZeros drops
     * trailing zeros and toPlainString avoids exponent form. So 2.0 gives "2", 1.50 gives "1.5"
     * and 100.0 gives "100" rather than 1E+2.
     */
    private static String formatNumber(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Two filled circles of radius 8 and 5 form a ring. The centred 12-pixel icon shows the face
     * that a click would switch to.
     */
    private void renderRestingVortex(GuiGraphics graphics) {
        int centerX = f_97735_ + CENTER_X;
        int centerY = f_97736_ + CENTER_Y;
        drawCircle(graphics, centerX, centerY, CENTER_RADIUS, 0xAA150B32);
        drawCircle(graphics, centerX, centerY, CENTER_RADIUS - 3, 0xCC00031E);
        ResourceLocation icon = relicFace ? SWITCH_TO_ANALYSES : SWITCH_TO_RELICS;
        graphics.m_280163_(icon, centerX - 6, centerY - 6, 0F, 0F, 12, 12, 12, 12);
    }

    /**
     * Progress runs from 0 to 1 over 400 ms and is capped at 1, so switching always ends on the
     * frame at or after 400 ms. The flip happens in this render call, not in the click handler.
     */
    private void renderSwitchAnimation(GuiGraphics graphics) {
        if (!switching) return;
        float progress = Math.min(1F, (System.currentTimeMillis() - switchStarted) / (float) SWITCH_MILLIS);
        // Flipping at the veil's peak hides the swap. The menu is updated before the server is
        // told.
        if (progress >= .5F && !swappedThisAnimation) {
            relicFace = !relicFace;
            f_97732_.setRelicFace(relicFace);
            // Tell the server which face is now shown: button 0 for relics, 1 for analyses.
            if (f_96541_ != null && f_96541_.f_91072_ != null)
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, relicFace ? 0 : 1);
            swappedThisAnimation = true;
        }
        // The envelope rises from 0 to 1 by halfway and falls back; smoothstep 3e²−2e³ then eases
        // it. At progress 0.25 the envelope is 0.5 and eased is 0.5, giving veil alpha 128 and
        // scale 1.305. At 0.5 the veil is fully opaque.
        float envelope = progress < .5F ? progress * 2F : (1F - progress) * 2F;
        float easedEnvelope = envelope * envelope * (3F - 2F * envelope);
        int centerX = f_97735_ + CENTER_X;
        int centerY = f_97736_ + CENTER_Y;
        // Drawing is confined to the panel inside its 7-pixel frame, and the matching call at the
        // end removes that limit. The shift of 400 puts the veil above the analysis overlay at
        // 300.
        graphics.m_280588_(f_97735_ + 7, f_97736_ + 7, f_97735_ + 176 - 7, f_97736_ + 94 - 7);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 400);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        int veilAlpha = Math.round(255F * easedEnvelope);
        graphics.m_280509_(f_97735_ + 7, f_97736_ + 7, f_97735_ + 176 - 7, f_97736_ + 94 - 7, (veilAlpha << 24) | 0x000820);
        float scale = .18F + 2.25F * easedEnvelope;
        // The outer layer turns 540 degrees, one and a half turns, over the animation. The inner
        // layer turns 1.35 times as fast in the other direction at 0.84 of its size. Layer alpha
        // follows the raw envelope, not the eased one.
        float rotation = progress * 540F;
        renderVortexLayer(graphics, centerX, centerY, scale, rotation, .12F, .32F, .90F, .42F * envelope);
        renderVortexLayer(graphics, centerX, centerY, scale * .84F, -rotation * 1.35F, .04F, .09F, .26F, .62F * envelope);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
        if (progress >= 1F) switching = false;
    }

    /**
     * The pose is moved to the centre, rotated about the view axis and then scaled, so the
     * 96-pixel texture drawn at −48 stays centred. It is tinted by the shader colour, which the
     * caller resets afterwards.
     */
    private static void renderVortexLayer(GuiGraphics graphics, int centerX, int centerY, float scale,
                                          float rotation, float red, float green, float blue, float alpha) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotation));
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        RenderSystem.setShaderColor(red, green, blue, alpha);
        graphics.m_280163_(VORTEX, -48, -48, 0F, 0F, 96, 96, 96, 96);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The border is built from 7-pixel corners and stretched edges. For example, the top edge
     * stretches a 196-pixel source strip over 176 − 14 = 162 pixels. The right column and corners
     * sample 9 source pixels from x 203 into 7, and the bottom row samples from y 203.
     */
    private void renderFabricatedFrame(GuiGraphics graphics) {
        int x = f_97735_, y = f_97736_, width = 176, height = 94, slice = 7;
        int sourceRight = 203, sourceBottom = 203;
        graphics.m_280163_(BORDER, x, y, 0F, 0F, slice, slice, 256, 256);
        graphics.m_280411_(BORDER, x + width - slice, y, slice, slice, sourceRight, 0F, 9, slice, 256, 256);
        graphics.m_280411_(BORDER, x + slice, y, width - slice * 2, slice, 7F, 0F, 196, slice, 256, 256);
        graphics.m_280411_(BORDER, x, y + slice, slice, height - slice * 2, 0F, 7F, slice, 196, 256, 256);
        graphics.m_280411_(BORDER, x + width - slice, y + slice, slice, height - slice * 2, sourceRight, 7F, 9, 196, 256, 256);
        graphics.m_280163_(BORDER, x, y + height - slice, 0F, sourceBottom, slice, slice, 256, 256);
        graphics.m_280411_(BORDER, x + width - slice, y + height - slice, slice, slice, sourceRight, sourceBottom, 9, slice, 256, 256);
        graphics.m_280411_(BORDER, x + slice, y + height - slice, width - slice * 2, slice, 7F, sourceBottom, 196, slice, 256, 256);
    }

    /**
     * The hit box is the 18-pixel framed square, from one pixel before the slot to 16 past it. The
     * first matching index is returned, or −1 when none matches.
     */
    private int hoveredNode(double mouseX, double mouseY) {
        for (int index = 0; index < 9; index++) {
            Slot slot = f_97732_.m_38853_(index);
            if (mouseX >= f_97735_ + slot.f_40220_ - 1 && mouseX < f_97735_ + slot.f_40220_ + 17
                    && mouseY >= f_97736_ + slot.f_40221_ - 1 && mouseY < f_97736_ + slot.f_40221_ + 17)
                return index;
        }
        return -1;
    }

    private static ResourceLocation magichemDummy(String name) {
        return new ResourceLocation("magichem", "textures/item/dummy/" + name + ".png");
    }

    /**
     * Squared distance lets the hit test compare against radius squared without a square root.
     */
    private static double distanceSquared(double x1, double y1, double x2, double y2) {
        double x = x1 - x2;
        double y = y1 - y2;
        return x * x + y * y;
    }

    /**
     * Draws one-pixel rows from −r to r, each with a half width of floor(√(r²−y²)). For r = 8, the
     * middle row is 17 pixels wide and the top and bottom rows are 1 pixel; max(0, …) keeps the
     * root argument from going negative.
     */
    private static void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            int x = (int) Math.sqrt(Math.max(0, radius * radius - y * y));
            graphics.m_280509_(cx - x, cy + y, cx + x + 1, cy + y + 1, color);
        }
    }
}
