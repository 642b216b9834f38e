// Stand-in for Minecraft's Mob (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final LookControl lookControl = new LookControl(this);
    private final PathNavigation navigation = new PathNavigation(this);
    @Nullable private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LookControl m_21563_() { return lookControl; }

    public PathNavigation m_21573_() { return navigation; }

    @Nullable
    public LivingEntity m_5448_() { return target; }

    /**
     * Unlike Forge, no LivingChangeTargetEvent is posted; the target is stored as given.
     */
    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }
}
