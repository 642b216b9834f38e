/*
 * Ties casts and hits from other mods' spells back to a stored spell payload. Optional cast
 * listeners are registered by class name, and only when the owning mod is loaded. They tell
 * HomologyState that an external cast has begun for a player. When an entity owned by that player
 * joins a server level, the pending payload is attached to it. On a living-damage event, a
 * family-tagged hit from a player looks up the payload, charges its mana, and then applies the
 * spell's entity-targeting components to the victim through the mna spell API.
 */
package com.belbevan.mia.homology;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.SpellManaPayments;
import com.mna.api.entities.ISpellInteractibleEntity;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HomologyEvents {
    private static final Logger LOGGER = MnAIntegratedAdventures.LOGGER;
    /**
     * Guards registration so that repeat calls don't add a second listener for the same event
     * class.
     */
    private static boolean optionalCastListenersRegistered;

    private HomologyEvents() {
    }

    public static void registerOptionalCastListeners() {
        if (optionalCastListenersRegistered) {
            return;
        }
        optionalCastListenersRegistered = true;

        // Each event class exists only when its mod is present, so this check keeps Class.forName
        // from being tried for absent mods.
        if (ModList.get().isLoaded("irons_spellbooks")) {
            registerCastListener("io.redspace.ironsspellbooks.api.events.SpellOnCastEvent", HomologyFamily.ISS);
        }
        if (ModList.get().isLoaded("goety")) {
            registerCastListener("com.Polarice3.Goety.common.events.spell.CastMagicEvent", HomologyFamily.GOETY);
        }
    }

    private static void registerCastListener(String className, HomologyFamily family) {
        try {
            // Loads the class without running its static initializers. The Event check below must
            // pass before the unchecked cast is made.
            Class<?> rawEventClass = Class.forName(className, false, HomologyEvents.class.getClassLoader());
            if (!Event.class.isAssignableFrom(rawEventClass)) {
                LOGGER.warn("MIA homology event class is not a Forge event: {}", className);
                return;
            }

            Class<Event> eventClass = (Class<Event>) rawEventClass;
            Consumer<Event> listener = event -> onExternalCast(event, family);
            // Lowest priority, with cancelled events not delivered. A cast that another listener
            // cancelled never reaches onExternalCast.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, eventClass, listener);
        } catch (ClassNotFoundException exception) {
            LOGGER.warn("MIA could not register optional homology cast event: {}", className, exception);
        }
    }

    private static void onExternalCast(Event event, HomologyFamily family) {
        try {
            // getMethod finds only public methods. If the getEntity accessor is missing or fails,
            // the problem is logged instead of thrown, and no cast is recorded.
            Method getEntity = event.getClass().getMethod("getEntity");
            Object entity = getEntity.invoke(event);
            // Casts by non-player entities are ignored without logging.
            if (entity instanceof Player player) {
                HomologyState.beginExternalCast(player, family);
            }
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("MIA could not inspect optional homology cast event {}", event.getClass().getName(), exception);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client-side levels are skipped, so payloads are only attached on the server.
        if (event.getLevel().m_5776_()) {
            return;
        }

        Player owner = findPlayerOwner(event.getEntity());
        if (owner != null) {
            // Passes the owning player and the new entity to HomologyState so that the pending
            // payload can be tied to that entity.
            HomologyState.attachPendingPayload(owner, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Zero or negative damage, and client-side worlds, never spend mana or apply effects.
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }

        // A hit tagged for both families or for neither gives null and is ignored.
        HomologyFamily family = HomologyDamageTags.familyFor(event.getSource());
        if (family == null) {
            return;
        }

        // The lookup also receives the damage source's second reported entity. This can be the
        // projectile or spell entity that got the payload when it joined the level.
        CompoundTag payload = HomologyState.resolvePayload(player, event.getSource().m_7640_(), family);
        // Mana is charged before anything is applied. A missing payload or a failed payment ends
        // the hit with no spell effect.
        if (payload == null || !consumeMana(player, payload)) {
            return;
        }

        applyDeferredComponents(player, event.getEntity(), payload);
    }

    @Nullable
    private static Player findPlayerOwner(Entity entity) {
        // Projectiles and ownable mobs resolve through their owner. A non-player owner returns
        // null at once, and the reflective paths are not tried.
        if (entity instanceof Projectile projectile) {
            return projectile.m_19749_() instanceof Player player ? player : null;
        }

        if (entity instanceof OwnableEntity ownable) {
            return ownable.m_269323_() instanceof Player player ? player : null;
        }

        if (!isExternalSpellEntity(entity)) {
            return null;
        }

        // Spell entities from other mods expose their owner under differing method names.
        for (String methodName : List.of("getOwner", "getCaster")) {
            try {
                Method method = entity.getClass().getMethod(methodName);
                Object owner = method.invoke(entity);
                if (owner instanceof Player player) {
                    return player;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (String methodName : List.of("getOwnerUUID", "getOwnerId")) {
            try {
                Method method = entity.getClass().getMethod(methodName);
                Object ownerId = method.invoke(entity);
                // The UUID is looked up among the server's player list, which can return null. A
                // level with no server moves on to the next method name.
                if (ownerId instanceof UUID uuid && entity.m_9236_().m_7654_() != null) {
                    return entity.m_9236_().m_7654_().m_6846_().m_11259_(uuid);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    private static boolean isExternalSpellEntity(Entity entity) {
        String className = entity.getClass().getName();
        // Matching uses the package prefix of the runtime class. A subclass declared in another
        // package is not treated as a spell entity.
        return className.startsWith("io.redspace.ironsspellbooks.")
                || className.startsWith("com.gametechbc.traveloptics.")
                || className.startsWith("org.xszb.interlace_spellweaves.")
                || className.startsWith("com.Polarice3.Goety.")
                || className.startsWith("com.k1sak1.goetyawaken.");
    }

    private static void applyDeferredComponents(Player player, LivingEntity target, CompoundTag payload) {
        if (!payload.m_128441_(HomologyState.SPELL)) {
            return;
        }

        ISpellDefinition spell = SpellRecipe.fromNBT(payload.m_128469_(HomologyState.SPELL));
        // Nothing is applied unless the stored spell decodes, is valid, and has at least one
        // component whose part targets entities.
        if (spell == null || !spell.isValid() || spell.getComponents().stream()
                .noneMatch(component -> component.getPart().targetsEntities())) {
            return;
        }

        SpellSource source = new SpellSource(player, player.m_7655_());
        // An interactible target that returns true from onShapeTarget absorbs the hit, and no
        // components are applied. Mana has already been spent by this point.
        if (target instanceof ISpellInteractibleEntity<?> interactible && interactible.onShapeTarget(spell, source)) {
            return;
        }

        SpellContext context = new SpellContext(player.m_9236_(), spell);
        Map<SpellEffect, ComponentApplicationResult> results = SpellCaster.ApplyComponents(
                spell,
                source,
                new SpellTarget(target),
                context);
        // Only components that report SUCCESS are passed to the effect spawn. If none succeeded,
        // no effects are spawned.
        List<SpellEffect> applied = results.entrySet().stream()
                .filter(entry -> entry.getValue() == ComponentApplicationResult.SUCCESS)
                .map(Map.Entry::getKey)
                .toList();
        if (!applied.isEmpty()) {
            SpellCaster.spawnClientFX(player.m_9236_(), target.m_20182_(), player.m_20154_(), source, applied);
        }
    }

    private static boolean consumeMana(Player player, CompoundTag payload) {
        // Without a SPELL key the spell is null, and only the stored MANA_COST is passed on to the
        // payment.
        ISpellDefinition spell = payload.m_128441_(HomologyState.SPELL)
                ? SpellRecipe.fromNBT(payload.m_128469_(HomologyState.SPELL))
                : null;
        return SpellManaPayments.consumeRepeaterComponent(player, spell, payload.m_128457_(HomologyState.MANA_COST));
    }
}
