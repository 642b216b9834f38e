// Stand-in for the magic mod's SpellProjectile (that mod can't be had here): only what this mod uses.
package com.mna.entities.sorcery.targeting;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SpellProjectile extends Entity {
    private LivingEntity shooter;

    public SpellProjectile(EntityType<? extends SpellProjectile> type, Level level) {
        super(type, level);
    }

    public SpellProjectile(EntityType<? extends SpellProjectile> type, Level level, @Nullable LivingEntity shooter) {
        super(type, level);
        this.shooter = shooter;
    }

    @Nullable public LivingEntity getShooter() { return shooter; }
}
