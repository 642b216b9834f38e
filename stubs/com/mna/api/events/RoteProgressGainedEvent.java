// Stand-in for the magic mod's RoteProgressGainedEvent (that mod can't be had here): only what this mod uses.
package com.mna.api.events;

import com.mna.api.spells.base.ISpellComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class RoteProgressGainedEvent extends Event {
    private final Player player;
    private final ISpellComponent component;
    private float amount;

    public RoteProgressGainedEvent(Player player, ISpellComponent component, float amount) {
        this.player = player;
        this.component = component;
        this.amount = amount;
    }

    public Player getPlayer() { return player; }
    public ISpellComponent getComponent() { return component; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
}
