/*
 * Cancels teleport, teleportTowardsTarget and escapeTeleport on both AbstractNamelessOne classes
 * while the entity is teleport-suppressed. The check applies only to entities whose type is
 * registered as goetyawaken:nameless_one, so other subclasses keep teleporting. Unlike the Apostle
 * hooks, nothing pending is cleared; only the calls are stopped.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.combat.EntitySuppressionService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = {
                "com.k1sak1.goetyawaken.common.entities.hostile.undead.necromancer.AbstractNamelessOne",
                "com.k1sak1.goetyawaken.common.entities.neutral.AbstractNamelessOne"
        },
        remap = false
)
public abstract class GoetyAwakenNamelessOneTeleportMixin {

    // Compared with the registry key of the entity's m_6095_() result, limiting the hooks to this
    // one type.
    private static final ResourceLocation NAMELESS_ONE_ID = new ResourceLocation("goetyawaken", "nameless_one");

    @Inject(method = "teleport", at = @At("HEAD"), cancellable = true, remap = false)
    private void mia$cancelTeleport(CallbackInfo callback) {
        if (mia$isSuppressedNamelessOne()) {
            callback.cancel();
        }
    }

    @Inject(method = "teleportTowardsTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void mia$cancelTeleportTowardsTarget(Entity target, CallbackInfo callback) {
        if (mia$isSuppressedNamelessOne()) {
            callback.cancel();
        }
    }

    @Inject(method = "escapeTeleport", at = @At("HEAD"), cancellable = true, remap = false)
    private void mia$cancelEscapeTeleport(CallbackInfo callback) {
        if (mia$isSuppressedNamelessOne()) {
            callback.cancel();
        }
    }

    private boolean mia$isSuppressedNamelessOne() {
        Entity entity = (Entity) (Object) this;
        // The ID test runs first, so the suppression service is asked only about matching
        // entities. A null key from the registry fails equals and yields false.
        return NAMELESS_ONE_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))
                && EntitySuppressionService.isTeleportSuppressed(entity);
    }
}
