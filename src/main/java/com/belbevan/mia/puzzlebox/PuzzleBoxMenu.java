/*
 * Container menu for the puzzle box with two faces: a relic face with nine relic slots placed
 * around node centres, and an analysis face. The server builds it over a PuzzleBoxRelicContainer
 * using the player's stored unlocked count and analyses. The client builds it from a buffer, so
 * writeOpeningData and the buffer constructor must handle fields in the same order. Button clicks
 * switch faces, and while the analysis face is shown the relic slots refuse placement, pickup,
 * shift moves and clicks. Menu slots 0 to 8 are relics and 9 to 44 are the player inventory.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.registry.MenuRegistry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class PuzzleBoxMenu extends AbstractContainerMenu {
    /**
     * Button ids handled by m_6366_; any other id is rejected.
     */
    public static final int BUTTON_RELIC_FACE = 0;
    public static final int BUTTON_ANALYSIS_FACE = 1;
    public static final int WIDTH = 176;
    public static final int HEIGHT = 184;
    public static final int UPPER_HEIGHT = 94;

    // Centres of the nine relic nodes on the relic face.
    private static final int[][] NODE_CENTERS = {
            {88,12},{126,19},{145,37},{138,55},{107,68},{67,68},{36,55},{29,37},{49,19}
    };

    private final Player owner;
    private final Container relics;
    /**
     * Relic slots below this index are usable; higher ones reject items and report inactive.
     */
    private final int unlockedSlots;
    private final Map<PuzzleBoxProcess, PuzzleBoxPlayerData.Analysis> analyses;
    /**
     * Starts on the relic face; button clicks and setRelicFace change it.
     */
    private boolean relicFace = true;

    public PuzzleBoxMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // Client-side constructor: reads the unlocked count and then the analyses, backing the
        // relic slots with a local nine-slot container.
        this(id, inventory, new SimpleContainer(9), readUnlocked(buf), readAnalyses(buf));
    }

    private PuzzleBoxMenu(int id, Inventory inventory, Container relics, int unlockedSlots,
                          Map<PuzzleBoxProcess, PuzzleBoxPlayerData.Analysis> analyses) {
        super((MenuType<?>) MenuRegistry.PUZZLE_BOX_MENU.get(), id);
        this.owner = inventory.f_35978_;
        this.relics = relics;
        this.unlockedSlots = unlockedSlots;
        this.analyses = analyses;

        addRelicSlots();
        addPlayerInventory(inventory);
    }

    /** Server opener. The client side reads the data written by writeOpeningData(). */
    public static PuzzleBoxMenu server(int id, Inventory inventory) {
        Player player = inventory.f_35978_;
        return new PuzzleBoxMenu(id, inventory, new PuzzleBoxRelicContainer(player),
                PuzzleBoxPlayerData.unlockedSlots(player), PuzzleBoxPlayerData.analyses(player));
    }

    public static void writeOpeningData(FriendlyByteBuf buf, Player player) {
        // Must match readUnlocked followed by readAnalyses: the count first, then per process in
        // enum order a revealed flag, with the puzzle id and solved flag only when revealed.
        buf.m_130130_(PuzzleBoxPlayerData.unlockedSlots(player));
        for (var process : PuzzleBoxProcess.values()) {
            var analysis = PuzzleBoxPlayerData.analysis(player, process);
            buf.writeBoolean(analysis.revealed());
            if (analysis.revealed()) { buf.m_130085_(analysis.puzzle()); buf.writeBoolean(analysis.solved()); }
        }
    }

    private static int readUnlocked(FriendlyByteBuf buf) { return buf.m_130242_(); }

    private static Map<PuzzleBoxProcess, PuzzleBoxPlayerData.Analysis> readAnalyses(FriendlyByteBuf buf) {
        var result = new EnumMap<PuzzleBoxProcess, PuzzleBoxPlayerData.Analysis>(PuzzleBoxProcess.class);
        for (var process : PuzzleBoxProcess.values()) {
            boolean revealed = buf.readBoolean();
            ResourceLocation puzzle = revealed ? buf.m_130281_() : null;
            // Solved is read only for revealed entries, matching the writer, which skips both
            // fields otherwise and would misalign the buffer.
            boolean solved = revealed && buf.readBoolean();
            result.put(process, new PuzzleBoxPlayerData.Analysis(puzzle, solved));
        }
        return result;
    }

    private void addRelicSlots() {
        for (int i = 0; i < 9; i++) {
            // Centres are turned into slot corners by subtracting 8, with y shifted down 5; node 0
            // at (88,12) gives a slot at (80,9).
            int x = NODE_CENTERS[i][0] - 8;
            int y = NODE_CENTERS[i][1] + 5 - 8;
            this.m_38897_(new RelicSlot(this.relics, i, x, y));
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory rows map to inventory indices 9 to 35 with 18-pixel spacing from
                // y 102; the hotbar, indices 0 to 8, sits at y 160.
                this.m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 102 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) this.m_38897_(new Slot(inventory, column, 8 + column * 18, 160));
    }

    public int unlockedSlots() { return unlockedSlots; }
    public PuzzleBoxPlayerData.Analysis analysis(PuzzleBoxProcess process) {
        // A process missing from the map reads as unrevealed and unsolved.
        return analyses.getOrDefault(process, new PuzzleBoxPlayerData.Analysis(null, false));
    }
    public boolean relicFace() { return relicFace; }
    public void setRelicFace(boolean relicFace) { this.relicFace = relicFace; }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != BUTTON_RELIC_FACE && id != BUTTON_ANALYSIS_FACE) return false;
        // Both accepted ids set the face directly, so pressing the button of the face already
        // shown leaves it unchanged.
        this.relicFace = id == BUTTON_RELIC_FACE;
        return true;
    }

    /**
     * Validity is delegated to the relic container's own check for this player.
     */
    @Override public boolean m_6875_(Player player) { return relics.m_6542_(player); }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // On the analysis face shift-clicks move nothing, so no item can be pushed into or pulled
        // out of hidden relic slots.
        if (!relicFace) return ItemStack.f_41583_;
        var slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        var stack = slot.m_7993_();
        var copy = stack.m_41777_();
        // Relic slots (0 to 8) send items to the inventory range 9 onward; anything else is
        // offered only to the relic range, where RelicSlot's overrides decide what fits.
        if (index < 9) {
            if (!this.m_38903_(stack, 9, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, 0, 9, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Clicks on relic slots are dropped on the analysis face; inventory slots and negative ids
        // still reach the normal click handling.
        if (!relicFace && slotId >= 0 && slotId < 9) return;
        super.m_150399_(slotId, button, clickType, player);
    }

    private final class RelicSlot extends Slot {
        private RelicSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Needs the relic face, a slot index below the unlocked count and an item
            // PuzzleBoxRelics supports; with 3 unlocked, only slots 0 to 2 accept anything.
            if (!relicFace || this.m_150661_() >= unlockedSlots || !PuzzleBoxRelics.isSupported(stack)) return false;
            ResourceLocation current = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Each relic item may be installed only once.
            for (int index = 0; index < relics.m_6643_(); index++) {
                // The slot's own index is skipped so placing into a slot is not blocked by what
                // that slot already holds.
                if (index == this.m_150661_()) continue;
                ItemStack other = relics.m_8020_(index);
                // Duplicates are compared by registry key; an item whose key is null is never
                // treated as a duplicate.
                if (!other.m_41619_() && current != null && current.equals(ForgeRegistries.ITEMS.getKey(other.m_41720_())))
                    return false;
            }
            return true;
        }

        @Override public int m_6641_() { return 1; }
        @Override public boolean m_8010_(Player player) { return relicFace && super.m_8010_(player); }
        /**
         * False for every relic slot at or above the unlocked count, and for all relic slots on
         * the analysis face.
         */
        @Override public boolean m_6659_() { return relicFace && this.m_150661_() < unlockedSlots; }
        @Override public boolean m_280329_() { return false; }
    }
}
