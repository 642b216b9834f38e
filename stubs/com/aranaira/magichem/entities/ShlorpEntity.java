// Stand-in for MagiChem's ShlorpEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.entities;

import com.aranaira.magichem.foundation.enums.ShlorpParticleMode;
import com.aranaira.magichem.item.MateriaItem;
import com.mna.tools.math.Vector3;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShlorpEntity extends Entity {
    private Vector3 start, startOffset, startTangent, end, endOffset, endTangent;
    private float speed, width;
    private int length, amount;
    private MateriaItem materia;
    private ShlorpParticleMode particleMode = ShlorpParticleMode.NONE;
    private BlockPos fallback;
    private boolean instantPayload;

    public ShlorpEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void configure(Vector3 start, Vector3 startOffset, Vector3 startTangent, Vector3 end, Vector3 endOffset,
                          Vector3 endTangent, float speed, float width, int length, MateriaItem materia, int amount,
                          ShlorpParticleMode particleMode) {
        this.start = start;
        this.startOffset = startOffset;
        this.startTangent = startTangent;
        this.end = end;
        this.endOffset = endOffset;
        this.endTangent = endTangent;
        this.speed = speed;
        this.width = width;
        this.length = length;
        this.materia = materia;
        this.amount = amount;
        this.particleMode = particleMode;
    }

    public void setFallback(BlockPos fallback) {
        this.fallback = fallback;
    }

    public void setInstantPayload() {
        this.instantPayload = true;
    }

    protected void m_8097_() {
    }

    /**
     * The load and save bodies are empty in this stub, so the configured path, materia, amount,
     * fallback and flags are not kept in NBT.
     */
    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }
}
