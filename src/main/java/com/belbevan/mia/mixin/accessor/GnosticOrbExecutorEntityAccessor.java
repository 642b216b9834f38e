/*
 * Gives static read access to GnosticOrbExecutorEntity's PROPHECY_DATA map, keyed by string, each
 * value a Quadlet of two integers and two consumers of the executor entity.
 */
package com.belbevan.mia.mixin.accessor;

import com.aranaira.magichem.entities.GnosticOrbExecutorEntity;
import com.aranaira.magichem.foundation.Quadlet;

import java.util.HashMap;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = GnosticOrbExecutorEntity.class, remap = false)
public interface GnosticOrbExecutorEntityAccessor {
    @Accessor("PROPHECY_DATA")
    static HashMap<String, Quadlet<Integer, Integer, Consumer<GnosticOrbExecutorEntity>, Consumer<GnosticOrbExecutorEntity>>> mia$getProphecyData() {
        // Mixin replaces this body when applying the accessor, so this throw runs only if the
        // mixin was not applied.
        throw new AssertionError();
    }
}
