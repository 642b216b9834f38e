/*
 * Lets the accelerator advance a gnostic orb's prophecy, whose progress counts toward
 * progressTarget. Acceleration applies only while a prophecy is cooking and not yet ready.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.GnosticOrbBlockEntity;
import com.aranaira.magichem.foundation.MagiChemBlockStateProperties;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = GnosticOrbBlockEntity.class, remap = false)
public abstract class MagiChemGnosticOrbAccelerationMixin implements JumpOnDeviceAccelerator {
    @Shadow private int progress; @Shadow private int progressTarget;
    @Shadow public abstract boolean hasProphecyCooking(); @Shadow public abstract boolean isProphecyReady(); @Shadow public abstract void syncAndSave();

    @Override public boolean mia$isWorking() { return hasProphecyCooking() && !isProphecyReady(); }

    @Override
    public boolean mia$tryAccelerate(int level) {
        // A target of zero or less is rejected before it reaches acceleratedTicks.
        if (!mia$isWorking() || progressTarget <= 0) return false;
        // Unlike the other devices, progress is capped exactly at the target, so a jump can finish
        // the prophecy.
        int accelerated = Math.min(progressTarget, progress + JumpOnDeviceAccelerator.acceleratedTicks(progressTarget, level));
        if (accelerated <= progress) return false;
        progress = accelerated;
        GnosticOrbBlockEntity device = (GnosticOrbBlockEntity) (Object) this;
        // On reaching the target with a non-null m_58904_(), m_7731_ receives m_58899_() and
        // m_58900_() passed through m_61124_ with READY_FOR_COLLECTION set to true, with flag 3.
        if (progress >= progressTarget && device.m_58904_() != null)
            device.m_58904_().m_7731_(device.m_58899_(), device.m_58900_().m_61124_(MagiChemBlockStateProperties.READY_FOR_COLLECTION, true), 3);
        syncAndSave(); return true;
    }
}
