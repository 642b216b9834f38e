// Stand-in for the magic mod's Souls (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.magic.resources;

import net.minecraft.world.entity.LivingEntity;

/** The soul pool variant of the casting resource; it does not regenerate on its own (rate 0). */
public class Souls extends Mana {
    public Souls(float maxAmount) { super(maxAmount); }

    public int getRegenerationRate(LivingEntity caster) { return 0; }
}
