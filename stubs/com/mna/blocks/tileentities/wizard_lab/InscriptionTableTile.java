// Stand-in for the magic mod's InscriptionTableTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities.wizard_lab;

import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.blocks.tileentities.InventoryTile;
import com.mna.spells.crafting.SpellRecipe;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The spell being inscribed, part by part. */
public class InscriptionTableTile extends InventoryTile {
    private SpellRecipe currentRecipe = new SpellRecipe();
    private IModifiedSpellPart<SpellEffect> currentComponent;

    public InscriptionTableTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    public SpellRecipe getCurrentRecipe() { return currentRecipe; }
    @Nullable public IModifiedSpellPart<Shape> getCurrentShape() { return currentRecipe.getShape(); }
    @Nullable public IModifiedSpellPart<SpellEffect> getCurrentComponent() { return currentComponent; }

    /** Whether the current recipe may be written: it must be a valid spell. */
    public boolean canBeginCrafting() { return currentRecipe.isValid(); }
}
