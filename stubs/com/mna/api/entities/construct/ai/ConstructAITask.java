// Stand-in for the magic mod's ConstructAITask (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct.ai;

import com.mna.api.entities.construct.IConstruct;
import net.minecraft.resources.ResourceLocation;

/** A command a construct runs; its type names it. */
public abstract class ConstructAITask<T extends ConstructAITask<?>> {
    protected IConstruct<?> construct;
    private final ResourceLocation type;

    protected ConstructAITask(IConstruct<?> construct, ResourceLocation type) {
        this.construct = construct;
        this.type = type;
    }

    public ResourceLocation getType() { return type; }

    /** Ticks until the next ranged attack; -1 when none was made. */
    protected int doRangedAttack() { return -1; }
}
