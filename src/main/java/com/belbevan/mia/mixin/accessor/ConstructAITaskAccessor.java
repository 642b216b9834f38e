/*
 * Exposes the protected construct field of ConstructAITask through a generated getter, so callers
 * can reach the construct running a task.
 */
package com.belbevan.mia.mixin.accessor;

import com.mna.api.entities.construct.IConstruct;
import com.mna.api.entities.construct.ai.ConstructAITask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ConstructAITask.class, remap = false)
public interface ConstructAITaskAccessor {
    @Accessor("construct")
    IConstruct<?> mia$getConstruct();
}
