/*
 * Guards mob effects against removal by cancelling Forge MobEffectEvent.Remove at highest
 * priority. Six registry effects are strictly protected and pass only through removeAuthorized,
 * which marks one entity/effect pair in a thread-local set during its own removal call. Beneficial
 * effects on an entity carrying BUFF_REMOVAL_RESISTANCE_UP are loosely protected: they may still
 * be removed while a loose scope for that entity's UUID is open on the same thread. Such scopes
 * come from openCurePotionEffectsScope or openSelfEffectClearScope and end when Scope.close is
 * called.
 */
package com.belbevan.mia.util;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MIAEffectProtection {

    /**
     * Equality is by entity UUID and effect, so a freshly built key matches the one added earlier.
     */
    private record Removal(UUID entityId, MobEffect effect) {
    }

    public interface Scope {
        void close();
    }

    /**
     * A removal is recognised only when the event is handled on the same thread that called
     * removeAuthorized, because each thread has its own set.
     */
    private static final ThreadLocal<Set<Removal>> AUTHORIZED_REMOVALS =
            ThreadLocal.withInitial(HashSet::new);

    /**
     * Per-thread count of open loose scopes per entity UUID; any entry present lets that entity's
     * loosely protected effects be removed.
     */
    private static final ThreadLocal<Map<UUID, Integer>> LOOSE_REMOVAL_SCOPES =
            ThreadLocal.withInitial(HashMap::new);

    private MIAEffectProtection() {
    }

    public static boolean removeAuthorized(LivingEntity entity, MobEffect effect) {
        // When the check on the entity fails for this effect, the method returns false without
        // touching the set.
        if (!entity.m_21023_(effect)) {
            return false;
        }

        Set<Removal> authorized = AUTHORIZED_REMOVALS.get();
        authorized.add(new Removal(entity.m_20148_(), effect));
        try {
            // The pair is registered before the call and removed in finally, so the permission
            // covers only this call even if it throws; the thread-local is dropped once the set is
            // empty.
            return entity.m_21195_(effect);
        } finally {
            authorized.remove(new Removal(entity.m_20148_(), effect));
            if (authorized.isEmpty()) {
                AUTHORIZED_REMOVALS.remove();
            }
        }
    }

    public static boolean isRemovalAuthorized(LivingEntity entity, MobEffect effect) {
        return AUTHORIZED_REMOVALS.get().contains(new Removal(entity.m_20148_(), effect));
    }

    public static Scope openCurePotionEffectsScope(LivingEntity entity) {
        return openLooseRemovalScope(entity.m_20148_());
    }

    public static Scope openSelfEffectClearScope(ParseResults<CommandSourceStack> parse) {
        UUID entityId = selfEffectClearPlayer(parse);
        // When the command is not a self-targeted effect clear, a no-op Scope is returned, so
        // callers can close whatever they receive.
        return entityId == null ? () -> { } : openLooseRemovalScope(entityId);
    }

    // Scopes are reference-counted per entity so nested scopes close correctly.
    private static Scope openLooseRemovalScope(UUID entityId) {
        // Opening increments the count: two nested scopes for one entity give 2, the first close
        // leaves 1, and the second removes the entry.
        LOOSE_REMOVAL_SCOPES.get().merge(entityId, 1, Integer::sum);
        // Close reads the map of the thread it runs on, so it has to run on the thread that opened
        // the scope; if no entry exists, it does nothing.
        return () -> {
            Map<UUID, Integer> scopes = LOOSE_REMOVAL_SCOPES.get();
            Integer count = scopes.get(entityId);
            if (count == null) {
                return;
            }
            if (count <= 1) {
                scopes.remove(entityId);
            } else {
                scopes.put(entityId, count - 1);
            }
            if (scopes.isEmpty()) {
                LOOSE_REMOVAL_SCOPES.remove();
            }
        };
    }

    private static boolean isLooseRemovalAuthorized(LivingEntity entity) {
        return LOOSE_REMOVAL_SCOPES.get().containsKey(entity.m_20148_());
    }

    /** Returns the player's id when the command is an "effect clear" aimed only at the executing player. */
    @Nullable
    private static UUID selfEffectClearPlayer(ParseResults<CommandSourceStack> parse) {
        CommandContext<CommandSourceStack> context = parse.getContext().build(parse.getReader().getString());
        Entity source = context.getSource().m_81373_();
        if (!(source instanceof ServerPlayer player)) {
            return null;
        }

        // The raw string is tokenised apart from the parse so the literal words effect and clear
        // can be checked; a leading slash and surrounding whitespace are stripped first.
        String raw = parse.getReader().getString().trim();
        if (raw.startsWith("/")) {
            raw = raw.substring(1).trim();
        }
        String[] tokens = raw.split("\\s+");
        if (tokens.length < 2 || !"effect".equals(tokens[0]) || !"clear".equals(tokens[1])) {
            return null;
        }

        try {
            // With a targets argument, the selector is resolved against the source and must select
            // exactly one entity, the executing player: effect clear @s qualifies, while a
            // selector matching two players returns null.
            EntitySelector selector = context.getArgument("targets", EntitySelector.class);
            List<? extends Entity> selected = selector.m_121160_(context.getSource());
            return selected.size() == 1 && selected.get(0).m_20148_().equals(player.m_20148_())
                    ? player.m_20148_()
                    : null;
        } catch (CommandSyntaxException | IllegalArgumentException ignored) {
            // If the argument is absent or resolution throws, only a command of exactly the two
            // tokens effect clear counts as self-targeted.
            return tokens.length == 2 ? player.m_20148_() : null;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventProtectedEffectRemoval(MobEffectEvent.Remove event) {
        MobEffectInstance effect = event.getEffectInstance();
        // Order matters: an authorized pair passes first, strict protection then cancels
        // unconditionally, and loose protection cancels only when no loose scope is open for the
        // entity.
        if (effect == null || isRemovalAuthorized(event.getEntity(), effect.m_19544_())) {
            return;
        }

        MobEffect type = effect.m_19544_();
        if (isStrictlyProtected(type)) {
            event.setCanceled(true);
            return;
        }

        if (isLooselyProtected(event.getEntity(), type) && !isLooseRemovalAuthorized(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Strictly protected effects are excluded here because the handler has already cancelled them
     * before this check.
     */
    private static boolean isLooselyProtected(LivingEntity entity, MobEffect effect) {
        return entity.m_21023_(MIAEffectRegistry.BUFF_REMOVAL_RESISTANCE_UP.get())
                && effect.m_19483_() == MobEffectCategory.BENEFICIAL
                && !isStrictlyProtected(effect);
    }

    private static boolean isStrictlyProtected(MobEffect effect) {
        // The list includes BUFF_REMOVAL_RESISTANCE_UP itself, so the resistance buff can only be
        // taken off through removeAuthorized.
        return effect == MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get()
                || effect == MIAEffectRegistry.ARTS_CHAIN_ANTI_PURGE_DEFENSE.get()
                || effect == MIAEffectRegistry.QUICK_CHAIN_CRIT_CHANCE_UP.get()
                || effect == MIAEffectRegistry.EXTRA_ATTACK.get()
                || effect == MIAEffectRegistry.RUNIC_SHIELD.get()
                || effect == MIAEffectRegistry.BUFF_REMOVAL_RESISTANCE_UP.get();
    }
}
