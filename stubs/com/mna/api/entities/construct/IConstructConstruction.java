// Stand-in for the magic mod's IConstructConstruction (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct;

import com.mna.api.affinity.Affinity;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public interface IConstructConstruction {
    Optional<ItemConstructPart> getPart(ConstructSlot slot);

    ItemStack getHat();

    int getAffinityScore(Affinity affinity);
}
