// Stand-in for the magic mod's RitualBlockPos (that mod can't be had here): only what this mod uses.
package com.mna.api.rituals;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;

public class RitualBlockPos {
    private final BlockPos blockPos;
    private final RitualReagent reagent;
    private final boolean present;

    public RitualBlockPos(BlockPos blockPos, @Nullable RitualReagent reagent, boolean present) {
        this.blockPos = blockPos;
        this.reagent = reagent;
        this.present = present;
    }

    public BlockPos getBlockPos() { return blockPos; }
    @Nullable public RitualReagent getReagent() { return reagent; }
    public boolean isPresent() { return present; }
}
