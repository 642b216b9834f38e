// Stand-in for Malum's MalumLivingEntityDataCapability (that mod can't be had here): only what this mod uses.
package com.sammy.malum.common.capability;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class MalumLivingEntityDataCapability {
    // Every living entity carries Malum's data record.
    public static final Capability<MalumLivingEntityDataCapability> CAPABILITY = new Capability<>("malum:living_data",
            owner -> owner instanceof LivingEntity ? new MalumLivingEntityDataCapability() : null);

    public int hiddenBladeCounterCooldown;

    public static LazyOptional<MalumLivingEntityDataCapability> getCapabilityOptional(LivingEntity entity) {
        return entity.getCapability(CAPABILITY);
    }

    // Sends the player's data to their client; one process holds both sides here, so nothing to send.
    public static void syncSelf(ServerPlayer player) {
    }
}
