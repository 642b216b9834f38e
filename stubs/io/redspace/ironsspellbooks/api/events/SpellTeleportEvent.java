// Stand-in for Iron's Spellbooks' SpellTeleportEvent (that mod can't be had here): only what this mod uses.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityTeleportEvent;

// Posted when a spell is about to teleport an entity; the mod reads it by reflection.
public class SpellTeleportEvent extends EntityTeleportEvent {
    private final AbstractSpell spell;

    public SpellTeleportEvent(AbstractSpell spell, Entity entity, double targetX, double targetY, double targetZ) {
        super(entity, targetX, targetY, targetZ);
        this.spell = spell;
    }

    public AbstractSpell getSpell() {
        return spell;
    }
}
