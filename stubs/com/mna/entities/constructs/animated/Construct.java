// Stand-in for the magic mod's Construct (that mod can't be had here): only what this mod uses.
package com.mna.entities.constructs.animated;

import com.mna.api.entities.construct.IConstruct;
import com.mna.api.entities.construct.ai.ConstructAITask;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Construct extends Mob implements IConstruct<Construct> {
    private final ConstructConstruction constructData = new ConstructConstruction();
    private final List<LivingEntity> validAttackTargets = new ArrayList<>();
    private ConstructAITask<?> currentCommand;
    private Player owner;

    public Construct(EntityType<? extends Construct> type, Level level) {
        super(type, level);
    }

    @Override public Construct asEntity() { return this; }
    @Override public ConstructConstruction getConstructData() { return constructData; }

    @Nullable public ConstructAITask<?> getCurrentCommand() { return currentCommand; }
    public void setCurrentCommand(@Nullable ConstructAITask<?> command) { this.currentCommand = command; }

    @Nullable public Player getOwner() { return owner; }
    public void setOwner(@Nullable Player owner) { this.owner = owner; }

    public List<LivingEntity> getValidAttackTargets() { return validAttackTargets; }
}
