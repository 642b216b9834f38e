/*
 * Returns an enchantment's maximum level, using Apotheosis' static getMaxLevel hook when that mod
 * is present and the enchantment's own cap otherwise. A nested holder class resolves the hook
 * once, and each failure path logs one warning at most.
 */
package com.belbevan.mia.compat;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.fml.ModList;

/**
 * Optional bridge for Apotheosis' configured enchantment-level cap.
 *
 * <p>The hook is resolved reflectively the first time it is needed while Apotheosis is loaded, and
 * is then invoked through a plain {@code MethodHandle}. Any failure falls back to the enchantment's
 * own maximum level.</p>
 */
public final class ApotheosisEnchantmentCompat {
    private static final String APOTHEOSIS_MOD_ID = "apotheosis";
    /**
     * Set by the first failed invocation, so that repeated calls, even from several threads, log
     * the warning only once.
     */
    private static final AtomicBoolean INVOCATION_WARNING_LOGGED = new AtomicBoolean();

    private ApotheosisEnchantmentCompat() {
    }

    public static int getEffectiveMaxLevel(Enchantment enchantment) {
        int fallback = enchantment.m_6586_();
        if (!ModList.get().isLoaded(APOTHEOSIS_MOD_ID)) {
            return fallback;
        }
        // Reading HANDLE first initialises ApotheosisHook, and this only happens after the
        // isLoaded check, so the reflective lookup never runs without Apotheosis and runs at most
        // once.
        MethodHandle getMaxLevel = ApotheosisHook.HANDLE;
        if (getMaxLevel == null) {
            return fallback;
        }
        try {
            // The int cast makes the call site match (Enchantment)int exactly, as invokeExact
            // requires; a mismatch would throw and fall back.
            return (int) getMaxLevel.invokeExact(enchantment);
        } catch (Throwable throwable) {
            if (INVOCATION_WARNING_LOGGED.compareAndSet(false, true)) {
                MnAIntegratedAdventures.LOGGER.warn(
                        "Failed to query Apotheosis' configured enchantment cap; using the base cap instead.",
                        throwable);
            }
            return fallback;
        }
    }

    private static final class ApotheosisHook {
        private static final MethodHandle HANDLE = resolve();

        private static MethodHandle resolve() {
            try {
                // Passing false loads the hooks class without running its static initialiser.
                Class<?> hooks = Class.forName(
                        "dev.shadowsoffire.apotheosis.ench.asm.EnchHooks",
                        false,
                        ApotheosisEnchantmentCompat.class.getClassLoader());
                return MethodHandles.publicLookup().findStatic(
                        hooks,
                        "getMaxLevel",
                        MethodType.methodType(int.class, Enchantment.class));
            } catch (ReflectiveOperationException | LinkageError exception) {
                MnAIntegratedAdventures.LOGGER.warn(
                        "Apotheosis is loaded but its enchantment-cap hook is unavailable; using base enchantment caps.",
                        exception);
                // The null result stays cached, so later calls return the fallback without
                // retrying.
                return null;
            }
        }
    }
}
