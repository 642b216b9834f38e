// Stand-in for MagiChem's GrimeProvider (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.capabilities.grime;

import com.aranaira.magichem.block.entity.ext.AbstractBlockEntityWithEfficiency;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;

public class GrimeProvider {
    // Devices with efficiency collect grime; other block entities have none.
    public static final Capability<IGrimeCapability> GRIME = new Capability<>("magichem:grime",
            owner -> owner instanceof AbstractBlockEntityWithEfficiency ? new Grime() : null);

    public static IGrimeCapability getCapability(BlockEntity blockEntity) {
        return blockEntity.getCapability(GRIME).orElse(null);
    }

    private static final class Grime implements IGrimeCapability {
        private int grime;

        @Override public int getGrime() { return grime; }
        @Override public void setGrime(int grime) { this.grime = Math.max(0, grime); }
    }
}
