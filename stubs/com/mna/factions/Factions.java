// Stand-in for the magic mod's Factions (that mod can't be had here): only what this mod uses.
package com.mna.factions;

import com.mna.api.faction.IFaction;
import net.minecraft.resources.ResourceLocation;

public final class Factions {
    public static final IFaction COUNCIL = faction("council");
    public static final IFaction DEMONS = faction("demons");
    public static final IFaction FEY = faction("fey");
    public static final IFaction UNDEAD = faction("undead");

    private Factions() {}

    private static IFaction faction(String name) {
        ResourceLocation id = new ResourceLocation("mna", name);
        return new IFaction() {
            public ResourceLocation getId() { return id; }
            public String toString() { return id.toString(); }
        };
    }
}
