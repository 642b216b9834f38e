/*
 * Adds a "whimsy" entry to the Gnostic orb executor's prophecy table when the puzzle box feature
 * is enabled in the common config. The table is reached through a static accessor, so it is shared
 * by all executors. The entry pairs the numbers 1 and 1 with skipPreCache and Entity::m_6074_ as
 * its two executor consumers.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.entities.GnosticOrbExecutorEntity;
import com.aranaira.magichem.foundation.Quadlet;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.mixin.accessor.GnosticOrbExecutorEntityAccessor;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GnosticOrbExecutorEntity.class, remap = false)
public abstract class GnosticOrbExecutorPuzzleBoxMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void miaRegisterWhimsy(EntityType<?> type, Level level, CallbackInfo callback) {
        if (MIACommonConfig.PUZZLE_BOX_ENABLED.get()) {
            // Running this in every constructor is harmless, because putIfAbsent inserts only for
            // the first executor built and never overwrites an existing whimsy entry.
            GnosticOrbExecutorEntityAccessor.mia$getProphecyData().putIfAbsent(
                    "whimsy",
                    new Quadlet<>(
                            1,
                            1,
                            (Consumer<GnosticOrbExecutorEntity>) GnosticOrbExecutorEntity::skipPreCache,
                            (Consumer<GnosticOrbExecutorEntity>) Entity::m_6074_
                    )
            );
        }
    }
}
