// Stand-in for the magic mod's RitualEffect (that mod can't be had here): only what this mod uses.
package com.mna.api.rituals;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** What a ritual does once its pattern and reagents are complete. */
public abstract class RitualEffect {
    private final ResourceLocation ritualName;

    public RitualEffect(ResourceLocation ritualName) {
        this.ritualName = ritualName;
    }

    /** Null when the ritual may start, otherwise the reason it may not. */
    @Nullable
    public Component canRitualStart(IRitualContext context) { return null; }

    protected abstract boolean applyRitualEffect(IRitualContext context);

    protected abstract int getApplicationTicks(IRitualContext context);

    protected boolean matchReagents(IRitualContext context) { return true; }

    /** False stops the ritual as it starts. */
    protected boolean modifyRitualReagentsAndPatterns(ItemStack dataStack, IRitualContext context) { return true; }

    public boolean spawnRitualParticles(IRitualContext context) { return false; }

    /** The host's run of a ritual: it starts, then completes. */
    public boolean run(IRitualContext context) {
        return start(context) && complete(context);
    }

    /** The host starting a ritual: the start check, then the reagent step with its reagent stack (the first collected). */
    public boolean start(IRitualContext context) {
        if (canRitualStart(context) != null) return false;
        NonNullList<ItemStack> reagents = context.getCollectedReagents();
        return modifyRitualReagentsAndPatterns(reagents.isEmpty() ? ItemStack.f_41583_ : reagents.get(0), context);
    }

    /** The host completing a started ritual, once its reagents are in: the reagent match, then the effect. */
    public boolean complete(IRitualContext context) {
        return matchReagents(context) && applyRitualEffect(context);
    }
}
