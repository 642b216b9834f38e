/*
 * Writes received puzzle box data into the local player's persistent data under "mia:PuzzleBox".
 */
package com.belbevan.mia.puzzlebox.client;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class PuzzleBoxClientData {
    private PuzzleBoxClientData() {
    }

    public static void apply(CompoundTag data) {
        // With no local player the call does nothing and the data is dropped.
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.getPersistentData().m_128365_("mia:PuzzleBox", data.m_6426_());
        }
    }
}
