// Stand-in for the magic mod's SpellReagent (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

import com.mna.api.faction.IFaction;
import com.mna.api.spells.base.ISpellComponent;
import net.minecraft.world.item.ItemStack;

public class SpellReagent {
    private final ISpellComponent addedBy;
    private final ItemStack reagentStack;
    private final boolean compareNBT, ignoreDurability, consume, optional;
    private final IFaction[] factions;

    public SpellReagent(ISpellComponent addedBy, ItemStack reagentStack, boolean compareNBT, boolean ignoreDurability,
            boolean consume, boolean optional, IFaction[] factions) {
        this.addedBy = addedBy;
        this.reagentStack = reagentStack;
        this.compareNBT = compareNBT;
        this.ignoreDurability = ignoreDurability;
        this.consume = consume;
        this.optional = optional;
        this.factions = factions;
    }

    public ISpellComponent getAddedBy() { return addedBy; }
    public ItemStack getReagentStack() { return reagentStack; }
    public boolean getCompareNBT() { return compareNBT; }
    public boolean getIgnoreDurability() { return ignoreDurability; }
    public boolean getConsume() { return consume; }
    public boolean getOptional() { return optional; }
}
