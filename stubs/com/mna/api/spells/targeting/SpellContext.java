// Stand-in for the magic mod's SpellContext (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.targeting;

import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class SpellContext {
    private final Level level;
    private final ISpellDefinition spell;
    private final Entity spawnedTargetEntity;
    private final CompoundTag meta = new CompoundTag();
    private final Map<SpellEffect, Set<BlockPos>> affectedBlocks = new HashMap<>();
    private final List<Item> missingReagents = new ArrayList<>();

    public SpellContext(Level level, ISpellDefinition spell) {
        this(level, spell, null);
    }

    public SpellContext(Level level, ISpellDefinition spell, @Nullable Entity spawnedTargetEntity) {
        this.level = level;
        this.spell = spell;
        this.spawnedTargetEntity = spawnedTargetEntity;
    }

    public Level getLevel() { return level; }
    @Nullable public ServerLevel getServerLevel() { return level instanceof ServerLevel server ? server : null; }
    public ISpellDefinition getSpell() { return spell; }
    @Nullable public Entity getSpawnedTargetEntity() { return spawnedTargetEntity; }
    public CompoundTag getMeta() { return meta; }

    public void addAffectedBlock(SpellEffect component, BlockPos pos) {
        affectedBlocks.computeIfAbsent(component, k -> new HashSet<>()).add(pos);
    }

    public boolean hasBlockBeenAffected(SpellEffect component, BlockPos pos) {
        Set<BlockPos> set = affectedBlocks.get(component);
        return set != null && set.contains(pos);
    }

    public void setMissingReagents(List<Item> items) {
        missingReagents.clear();
        if (items != null) missingReagents.addAll(items);
    }

    public boolean isReagentMissing(Item item) { return missingReagents.contains(item); }
}
