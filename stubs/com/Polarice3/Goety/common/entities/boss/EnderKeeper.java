// Stand-in for Goety's EnderKeeper (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderKeeper extends Mob {
    // Ticks of Goety's own hit immunity, on top of the vanilla invulnerable time.
    public int moddedInvul;

    public EnderKeeper(EntityType<? extends EnderKeeper> type, Level level) {
        super(type, level);
    }
}
