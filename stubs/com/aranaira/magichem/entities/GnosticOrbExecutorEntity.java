// Stand-in for MagiChem's GnosticOrbExecutorEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.entities;

import com.aranaira.magichem.foundation.Quadlet;
import java.util.HashMap;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GnosticOrbExecutorEntity extends Entity {
    // Prophecy id -> (duration, stages, action before the pre-cache, action at the end).
    private static final HashMap<String, Quadlet<Integer, Integer, Consumer<GnosticOrbExecutorEntity>, Consumer<GnosticOrbExecutorEntity>>> PROPHECY_DATA = new HashMap<>();
    private boolean preCacheSkipped;

    public GnosticOrbExecutorEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void skipPreCache() {
        this.preCacheSkipped = true;
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }
}
