// Stand-in for Iron's Spellbooks' SpellOnCastEvent (that mod can't be had here): only what this mod uses.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

// Posted when a player casts a spell; the mod reads its caster by reflection.
public class SpellOnCastEvent extends PlayerEvent {
    public SpellOnCastEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
