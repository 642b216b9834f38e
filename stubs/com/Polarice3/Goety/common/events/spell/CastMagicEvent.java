// Stand-in for Goety's CastMagicEvent (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.events.spell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

// Posted when a living entity casts a Goety spell; the mod reads its caster by reflection.
public class CastMagicEvent extends LivingEvent {
    public CastMagicEvent(LivingEntity caster) {
        super(caster);
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
