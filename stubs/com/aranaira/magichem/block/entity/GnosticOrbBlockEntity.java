// Stand-in for MagiChem's GnosticOrbBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.mojang.datafixers.util.Pair;
import java.util.HashMap;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GnosticOrbBlockEntity extends BlockEntity {
    // Prophecy id -> (ticks to cook, action when finalized).
    private static final HashMap<String, Pair<Integer, Consumer<GnosticOrbBlockEntity>>> PROPHECY_DATA = new HashMap<>();
    private String materiaType;
    private int progress;
    private int progressTarget;

    public GnosticOrbBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public boolean hasProphecyCooking() {
        return materiaType != null;
    }

    public boolean isProphecyReady() {
        return materiaType != null && progressTarget > 0 && progress >= progressTarget;
    }

    // Runs the prophecy's action, then clears the orb.
    public void finalizeProphecy(Player player) {
        Pair<Integer, Consumer<GnosticOrbBlockEntity>> data = materiaType == null ? null : PROPHECY_DATA.get(materiaType);
        if (data != null && data.getSecond() != null) data.getSecond().accept(this);
        materiaType = null;
        progress = 0;
        progressTarget = 0;
        syncAndSave();
    }

    public void syncAndSave() {
        m_6596_();
    }
}
