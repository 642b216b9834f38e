// Stand-in for Mojang's blaze3d GlStateManager (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum DestFactor {
        ONE(1);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }

    public enum SourceFactor {
        SRC_ALPHA(770);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }
}
