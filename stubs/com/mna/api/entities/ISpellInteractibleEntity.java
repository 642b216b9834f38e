// Stand-in for the magic mod's ISpellInteractibleEntity (that mod can't be had here): only what this mod uses.
package com.mna.api.entities;

import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellSource;
import net.minecraft.world.entity.Entity;

/** An entity that handles a shape targeting it itself; true means it consumed the targeting. */
public interface ISpellInteractibleEntity<T extends Entity> {
    boolean onShapeTarget(ISpellDefinition spell, SpellSource source);
}
