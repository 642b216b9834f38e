// Stand-in for the magic mod's ConstructConstruction (that mod can't be had here): only what this mod uses.
package com.mna.entities.constructs.animated;

import com.mna.api.affinity.Affinity;
import com.mna.api.entities.construct.ConstructSlot;
import com.mna.api.entities.construct.IConstructConstruction;
import com.mna.api.entities.construct.ItemConstructPart;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** The parts, hat and affinity scores of one construct, kept as set. */
public class ConstructConstruction implements IConstructConstruction {
    private final Map<ConstructSlot, ItemConstructPart> parts = new EnumMap<>(ConstructSlot.class);
    private final Map<Affinity, Integer> affinityScores = new EnumMap<>(Affinity.class);
    private ItemStack hat = ItemStack.f_41583_;

    @Override public Optional<ItemConstructPart> getPart(ConstructSlot slot) { return Optional.ofNullable(parts.get(slot)); }
    public void setPart(ConstructSlot slot, ItemConstructPart part) { if (part == null) parts.remove(slot); else parts.put(slot, part); }
    @Override public ItemStack getHat() { return hat; }
    public void setHat(ItemStack hat) { this.hat = hat == null ? ItemStack.f_41583_ : hat; }
    @Override public int getAffinityScore(Affinity affinity) { return affinityScores.getOrDefault(affinity, 0); }
    public void setAffinityScore(Affinity affinity, int score) { affinityScores.put(affinity, score); }
}
