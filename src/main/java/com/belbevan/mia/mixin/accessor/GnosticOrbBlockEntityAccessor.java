/*
 * Gives static read access to GnosticOrbBlockEntity's PROPHECY_DATA map, keyed by string, each
 * value pairing an integer with a block-entity consumer.
 */
package com.belbevan.mia.mixin.accessor;

import com.aranaira.magichem.block.entity.GnosticOrbBlockEntity;
import com.mojang.datafixers.util.Pair;

import java.util.HashMap;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = GnosticOrbBlockEntity.class, remap = false)
public interface GnosticOrbBlockEntityAccessor {
    @Accessor("PROPHECY_DATA")
    static HashMap<String, Pair<Integer, Consumer<GnosticOrbBlockEntity>>> mia$getProphecyData() {
        // Mixin replaces this body when applying the accessor, so this throw runs only if the
        // mixin was not applied.
        throw new AssertionError();
    }
}
