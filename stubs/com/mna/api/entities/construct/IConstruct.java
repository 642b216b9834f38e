// Stand-in for the magic mod's IConstruct (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct;

import net.minecraft.world.entity.LivingEntity;

public interface IConstruct<T extends LivingEntity> {
    T asEntity();

    IConstructConstruction getConstructData();
}
