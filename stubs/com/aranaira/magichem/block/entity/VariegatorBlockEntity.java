// Stand-in for MagiChem's VariegatorBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.recipe.ColorationRecipe;
import java.util.EnumMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class VariegatorBlockEntity extends BlockEntity {
    public static final DyeColor[] COLOR_GUI_ORDER = {
            DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.GRAY, DyeColor.BLACK, DyeColor.BROWN, DyeColor.RED,
            DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.LIME, DyeColor.GREEN, DyeColor.CYAN, DyeColor.LIGHT_BLUE,
            DyeColor.BLUE, DyeColor.PURPLE, DyeColor.MAGENTA, DyeColor.PINK};
    private static final int OPERATION_TICKS = 100;

    private final SimpleContainer inputSlots = new SimpleContainer(1);
    private final SimpleContainer outputSlots = new SimpleContainer(9);
    private final EnumMap<DyeColor, Integer> dyeFill = new EnumMap<>(DyeColor.class);
    private ColorationRecipe currentRecipe;
    public int progress;
    public int dyeAdmixture;
    // Index into COLOR_GUI_ORDER, or -1 for none.
    public int selectedColor = -1;

    /**
     * Passes a null type, so getType() gives null for this block entity in this stub, whereas a
     * registered block entity carries its registered type.
     */
    public VariegatorBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public static ItemStack getCurrentProcessingStack(VariegatorBlockEntity device) {
        return device.inputSlots.m_8020_(0);
    }

    protected static ColorationRecipe getActiveRecipe(VariegatorBlockEntity device) {
        ItemStack input = getCurrentProcessingStack(device);
        device.currentRecipe = input.m_41619_() || device.m_58904_() == null ? null
                : ColorationRecipe.getFilteredColorationRecipe(device.m_58904_(), input, true);
        return device.currentRecipe;
    }

    // Craftable when a colour is chosen, the recipe has it and the output has room.
    public static boolean canCraftItem(VariegatorBlockEntity device, ColorationRecipe recipe) {
        if (recipe == null || device.selectedColor < 0) return false;
        ItemStack result = recipe.getResultsAsMap(false).get(COLOR_GUI_ORDER[device.selectedColor]);
        return result != null && device.outputSlots.m_19183_(result);
    }

    /**
     * Always 100 ticks in this stub; the device argument is ignored.
     */
    public static int getOperationTicks(VariegatorBlockEntity device) {
        return OPERATION_TICKS;
    }

    public SimpleContainer getContentsOfOutputSlots() {
        return outputSlots;
    }

    public void setContentsOfOutputSlots(SimpleContainer contents) {
        if (contents == outputSlots) return;
        for (int i = 0; i < outputSlots.m_6643_(); i++)
            outputSlots.m_6836_(i, i < contents.m_6643_() ? contents.m_8020_(i) : ItemStack.f_41583_);
    }

    public int getDyeFillByColor(DyeColor color) {
        return dyeFill.getOrDefault(color, 0);
    }

    public void setDyeFillByColor(DyeColor color, int amount) {
        dyeFill.put(color, amount);
    }

    /**
     * Only setChanged is called, which marks the block entity for saving but sends no update to
     * clients.
     */
    public void syncAndSave() {
        m_6596_();
    }
}
