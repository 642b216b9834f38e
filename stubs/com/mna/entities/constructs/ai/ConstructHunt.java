// Stand-in for the magic mod's ConstructHunt (that mod can't be had here): only what this mod uses.
package com.mna.entities.constructs.ai;

import com.mna.api.entities.construct.IConstruct;
import com.mna.api.entities.construct.ai.ConstructAITask;
import net.minecraft.resources.ResourceLocation;

public class ConstructHunt extends ConstructAITask<ConstructHunt> {
    public static final ResourceLocation TYPE = new ResourceLocation("mna", "hunt");

    public ConstructHunt(IConstruct<?> construct) {
        super(construct, TYPE);
    }

    /** The damage the construct risks on a hunt; none without a risk model. */
    protected float calculateRiskDamage() { return 0.0F; }
}
