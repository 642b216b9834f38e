// Stand-in for MagiChem's IEnhancementCapability (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.capabilities.enhancement;

public interface IEnhancementCapability {
    EnhancedHeartType getHeart();

    void setHeart(EnhancedHeartType heart);

    enum EnhancedHeartType {
        NONE, IMMORTAL
    }
}
