// Stand-in for Goety's Apostle (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Apostle extends Mob {
    // Ticks of Goety's own hit immunity, on top of the vanilla invulnerable time.
    public int moddedInvul;
    public Vec3 toTeleportPos;
    public int toTeleportTime;

    public Apostle(EntityType<? extends Apostle> type, Level level) {
        super(type, level);
    }
}
