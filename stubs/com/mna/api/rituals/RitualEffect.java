// Stand-in for the magic mod's RitualEffect (that mod can't be had here): only what this mod uses.
package com.mna.api.rituals;

import javax.annotation.Nullable;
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

    protected boolean modifyRitualReagentsAndPatterns(ItemStack dataStack, IRitualContext context) { return false; }

    public boolean spawnRitualParticles(IRitualContext context) { return false; }

    /** The host's run of a ritual: the start check, the reagent match, then the effect. */
    public boolean run(IRitualContext context) {
        if (canRitualStart(context) != null || !matchReagents(context)) return false;
        return applyRitualEffect(context);
    }
}
