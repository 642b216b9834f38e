// Stand-in for the magic mod's Odin (that mod can't be had here): only what this mod uses.
package com.mna.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Odin extends Mob {
    public Odin(EntityType<? extends Odin> type, Level level) {
        super(type, level);
    }
}
