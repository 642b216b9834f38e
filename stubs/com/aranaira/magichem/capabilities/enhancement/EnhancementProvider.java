// Stand-in for MagiChem's EnhancementProvider (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.capabilities.enhancement;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class EnhancementProvider {
    // Every player carries one enhancement record; other owners have none.
    public static final Capability<IEnhancementCapability> ENHANCEMENT = new Capability<>("magichem:enhancement",
            owner -> owner instanceof Player ? new Enhancement() : null);

    private static final class Enhancement implements IEnhancementCapability {
        private EnhancedHeartType heart = EnhancedHeartType.NONE;

        @Override public EnhancedHeartType getHeart() { return heart; }
        @Override public void setHeart(EnhancedHeartType heart) { this.heart = heart; }
    }
}
