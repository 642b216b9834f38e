package com.belbevan.mia.compat.goety;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Optional Goety shim used by Firmament Linkage.
 *
 * <p>
 * Only the registered Goety Apostle is checked. Its phase is read by reflection so that this class
 * does not import Goety classes directly.
 */
public final class ApostlePhaseCompat {
	private static final ResourceLocation APOSTLE = ResourceLocation.m_135820_("goety:apostle");
	private static final Map<Class<?>, Method> METHODS = new ConcurrentHashMap<>();
	/**
	 * Sentinel for "no phase method", because ConcurrentHashMap cannot hold null values. Caching
	 * it means a class without the method is looked up only once.
	 */
	private static final Method MISSING;
	private static volatile boolean warned;

	static {
		try {
			MISSING = ApostlePhaseCompat.class.getDeclaredMethod("missing", LivingEntity.class);
		} catch (ReflectiveOperationException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	private ApostlePhaseCompat() {
	}

	/** Returns whether Firmament Linkage may heal this entity at its current boss phase. */
	public static boolean allowsHealing(LivingEntity entity) {
		// Every entity type other than the registered goety:apostle is refused before any
		// reflection.
		if (!APOSTLE.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))) return false;
		// The method is cached per runtime class, so a subclass gets its own lookup.
		Method method = METHODS.computeIfAbsent(entity.getClass(), ApostlePhaseCompat::findMethod);
		if (method == MISSING) {
			// Without the phase method, healing stays blocked.
			return false;
		}
		try {
			Object value = method.invoke(entity);
			// Healing is allowed only while isSettingUpSecond returns Boolean.TRUE. False, null or
			// any other value blocks it.
			return Boolean.TRUE.equals(value);
		} catch (ReflectiveOperationException exception) {
			// This flag keeps repeated invoke failures from logging a warning on every call.
			if (!warned) {
				warned = true;
				MnAIntegratedAdventures.LOGGER.warn("Unable to inspect Goety Apostle phase recovery; Firmament Linkage will block its healing", exception);
			}
			return false;
		}
	}

	private static Method findMethod(Class<?> type) {
		try {
			return type.getMethod("isSettingUpSecond");
		} catch (ReflectiveOperationException ignored) {
			return MISSING;
		}
	}

	private static boolean missing(LivingEntity ignored) {
		return false;
	}
}
