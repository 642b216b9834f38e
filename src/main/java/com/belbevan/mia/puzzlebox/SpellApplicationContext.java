/*
 * Holds, per thread, the caster and any spawned projectile of the spell currently being applied,
 * so code running during that application can ask who cast it. push sets or clears the slot, and
 * clear empties it; without a clear after the application, the value stays visible to later checks
 * on the same thread. isFrom and projectileFrom match the caster against a player by comparing
 * m_20148_ values.
 */
package com.belbevan.mia.puzzlebox;

import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public final class SpellApplicationContext {
    private static final ThreadLocal<Application> CURRENT = new ThreadLocal<>();

    private SpellApplicationContext() {
    }

    public static void push(final SpellSource source, final SpellContext context) {
        // A missing source or caster clears the slot instead of leaving an earlier application's
        // caster in place.
        if (source == null || source.getCaster() == null) {
            CURRENT.remove();
            return;
        }

        LivingEntity caster = source.getCaster();
        Entity spawnedTarget = context == null ? null : context.getSpawnedTargetEntity();
        CURRENT.set(new Application(
            caster,
            spawnedTarget instanceof Projectile projectile ? projectile : null));
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static boolean isFrom(final Player player) {
        Application application = CURRENT.get();
        return application != null
            && application.caster() instanceof Player
            && application.caster().m_20148_().equals(player.m_20148_());
    }

    @Nullable
    public static LivingEntity currentCaster() {
        Application application = CURRENT.get();
        return application == null ? null : application.caster();
    }

    @Nullable
    public static Projectile projectileFrom(final Player player) {
        Application application = CURRENT.get();
        // Returns null when there is no application, when the caster is not this player, or when
        // no projectile was spawned.
        return application != null
            && application.caster() instanceof Player
            && application.caster().m_20148_().equals(player.m_20148_())
            ? application.projectile() : null;
    }

    private record Application(LivingEntity caster, @Nullable Projectile projectile) {
    }
}
