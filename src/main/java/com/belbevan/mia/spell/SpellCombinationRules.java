/*
 * Holds an ordered list of rules that check a spell's shape id against its set of component ids,
 * and the first rule to return a Rejection decides the outcome. registerDefaultRules installs the
 * built-in rules once and fills the set of components that declare reagents from the spell effect
 * registry. evaluate(ISpellDefinition) also adds to that set as it collects ids. A
 * highest-priority SpellCastEvent handler cancels player casts that any rule rejects. Separately,
 * the channel-exception lookup lets two listed shapes channel certain components that report they
 * cannot be channeled, and a per-thread message slot can be stored and read.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.registry.SpellRegistry;
import com.mna.Registries;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellCombinationRules {
    private static final String INCOMPATIBLE_MESSAGE = "gui.mia.inscription.incompatible";
    /**
     * Components that the channel-exception shapes may carry even when canBeChanneled() returns
     * false.
     */
    private static final Set<ResourceLocation> PULSE_COMPATIBLE_COMPONENTS = Set.of(
            new ResourceLocation("mna", "components/cauterize"),
            new ResourceLocation("mna", "components/entangle"),
            new ResourceLocation("mna", "components/life_tap"),
            new ResourceLocation("mna", "components/life_drain"),
            new ResourceLocation("mna", "components/lacerate"),
            new ResourceLocation("mna", "components/purge"),
            new ResourceLocation("mna", "components/silence")
    );
    /**
     * Maps a shape to the components it may channel as an exception; a shape that is not a key
     * gets an empty set in allowsChannelException, so it allows nothing.
     */
    private static final Map<ResourceLocation, Set<ResourceLocation>> CHANNEL_EXCEPTIONS = Map.of(
            SpellRegistry.WATER_MIRROR, PULSE_COMPATIBLE_COMPONENTS,
            SpellRegistry.BLAZING_WALTZ, PULSE_COMPATIBLE_COMPONENTS
    );
    /**
     * Concurrent because it is written both during default registration and on every evaluate of a
     * recipe; entries are only ever added.
     */
    private static final Set<ResourceLocation> DECLARED_REAGENT_COMPONENTS = ConcurrentHashMap.newKeySet();

    /**
     * Pairs the validity result with the translatable message sent to the caster.
     */
    public record Rejection(SpellValidityResult result, Component message) {}

    @FunctionalInterface
    public interface Rule {
        @Nullable
        Rejection check(ResourceLocation shapeId, Set<ResourceLocation> componentIds);
    }

    /**
     * Copy-on-write lets evaluate iterate while register appends from another thread, with no
     * ConcurrentModificationException.
     */
    private static final List<Rule> RULES = new CopyOnWriteArrayList<>();
    /**
     * Read and written only inside the synchronized registerDefaultRules.
     */
    private static boolean defaultsRegistered;

    /** Per-thread message stored through {@link #setLastMessage(Component)}. */
    private static final ThreadLocal<Component> LAST_MESSAGE = new ThreadLocal<>();

    private SpellCombinationRules() {
    }

    /**
     * Appends, so a rule registered later runs after all earlier ones and is only reached if they
     * all pass.
     */
    public static void register(Rule rule) {
        RULES.add(rule);
    }

    /**
     * Synchronized together with the flag so that repeated or concurrent calls never add the
     * default rules twice.
     */
    public static synchronized void registerDefaultRules() {
        if (defaultsRegistered) {
            return;
        }

        defaultsRegistered = true;
        // Seeds the reagent set before the Star of Calvaria rule below can read it.
        discoverDeclaredReagentComponents();
        register((shapeId, componentIds) -> {
            if (!SpellRegistry.STAR_OF_CALVARIA.equals(shapeId)) {
                return null;
            }

            // Names the first reagent-declaring component found; the order of the incoming set
            // decides which one it is when there are several.
            for (ResourceLocation componentId : componentIds) {
                if (DECLARED_REAGENT_COMPONENTS.contains(componentId)) {
                    return incompatible(shapeId, componentId);
                }
            }

            return null;
        });
        register(denyPairs(Set.of(
                SpellRegistry.SPELLBLADE_ONSLAUGHT,
                SpellRegistry.SPELLBLADE_ETCHING,
                SpellRegistry.SPELLBLADE_SCAR,
                new ResourceLocation("mna", "shapes/fissure")
        ), SpellRegistry.CAST_POTION));
        register(denyPairs(Set.of(
                SpellRegistry.SKYFIRE,
                SpellRegistry.STORM
        ), SpellRegistry.MANA_BURST_GEMS));
        // Mana burst gems may sit on eldritch imprint only as its single component.
        register(exclusiveComponentOnShape(
                SpellRegistry.MANA_BURST_GEMS,
                SpellRegistry.ELDRITCH_IMPRINT,
                "gui.mia.inscription.component_exclusive_on_shape"
        ));
        register(denyPairs(Set.of(
                SpellRegistry.FIRMAMENT_LINKAGE,
                SpellRegistry.BLADE_MILL,
                SpellRegistry.SPELLBLADE_ONSLAUGHT,
                SpellRegistry.SPELLBLADE_ETCHING,
                SpellRegistry.SPELLBLADE_SCAR,
                SpellRegistry.ARROW_OF_SLAYING
        ), new ResourceLocation("mna", "components/phantom_sound")));
        // Registered before the shape restriction, so My Pace with another component on a non-self
        // shape gets the exclusive message.
        register(exclusiveComponents(SpellRegistry.MY_PACE, "gui.mia.inscription.component_exclusive"));
        register(allowOnlyShapes(SpellRegistry.MY_PACE, Set.of(new ResourceLocation("mna", "shapes/self"))));
        register(exclusiveComponents(SpellRegistry.AUREA_POCULUM, "gui.mia.inscription.component_exclusive"));
        register(allowOnlyShapes(SpellRegistry.AUREA_POCULUM, Set.of(new ResourceLocation("mna", "shapes/self"))));
        register(allowOnlyShapes(SpellRegistry.ERASE_IMPRINT, Set.of(SpellRegistry.ELDRITCH_IMPRINT)));
    }

    @Nullable
    public static Rejection evaluate(@Nullable ResourceLocation shapeId, Set<ResourceLocation> componentIds) {
        // A missing shape passes every check.
        if (shapeId == null) {
            return null;
        }

        // Example: Star of Calvaria with a component in DECLARED_REAGENT_COMPONENTS is rejected by
        // the first rule, and later rules are not consulted.
        for (Rule rule : RULES) {
            Rejection rejection = rule.check(shapeId, componentIds);
            if (rejection != null) {
                return rejection;
            }
        }

        return null;
    }

    @Nullable
    public static Rejection evaluate(@Nullable ISpellDefinition recipe) {
        if (recipe == null) {
            return null;
        }

        IModifiedSpellPart<Shape> shape = recipe.getShape();
        if (shape == null || shape.getPart() == null) {
            return null;
        }

        // A set removes duplicates, so size checks in exclusiveComponents count distinct ids; two
        // copies of My Pace alone still pass.
        Set<ResourceLocation> componentIds = new HashSet<>();
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            if (component != null && component.getPart() != null) {
                componentIds.add(component.getPart().getRegistryName());

                // Asks the part what reagents it declares with no caster context, and records any
                // part that declares some so the Star of Calvaria rule also sees it.
                List<SpellReagent> declaredReagents = component.getPart().getRequiredReagents(null, null);
                if (declaredReagents != null && !declaredReagents.isEmpty()) {
                    DECLARED_REAGENT_COMPONENTS.add(component.getPart().getRegistryName());
                }
            }
        }

        return evaluate(shape.getPart().getRegistryName(), componentIds);
    }

    private static void discoverDeclaredReagentComponents() {
        Registries.SpellEffect.get().getValues().forEach(component -> {
            List<SpellReagent> reagents = component.getRequiredReagents(null, null);
            if (reagents != null && !reagents.isEmpty()) {
                DECLARED_REAGENT_COMPONENTS.add(component.getRegistryName());
            }
        });
    }

    /**
     * Null inputs never grant an exception.
     */
    public static boolean allowsChannelException(@Nullable ResourceLocation shapeId, @Nullable ResourceLocation componentId) {
        if (shapeId == null || componentId == null) {
            return false;
        }

        return CHANNEL_EXCEPTIONS.getOrDefault(shapeId, Set.of()).contains(componentId);
    }

    /**
     * True only when at least one component cannot be channeled and every such component is
     * covered; Water Mirror with cauterize plus a channelable part gives true, all-channelable
     * gives false, and a null component gives false.
     */
    public static boolean allowsChannelException(@Nullable ISpellDefinition recipe) {
        if (recipe == null || recipe.getShape() == null || recipe.getShape().getPart() == null || recipe.getComponents() == null) {
            return false;
        }

        ResourceLocation shapeId = recipe.getShape().getPart().getRegistryName();
        boolean usedException = false;
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            if (component == null || component.getPart() == null) {
                return false;
            }
            if (!component.getPart().canBeChanneled()) {
                if (!allowsChannelException(shapeId, component.getPart().getRegistryName())) {
                    return false;
                }
                usedException = true;
            }
        }
        return usedException;
    }

    /**
     * HIGHEST priority cancels the cast before lower-priority listeners run; casts already
     * canceled, and casters that are not players, are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rejectInvalidCast(SpellCastEvent event) {
        if (event.isCanceled() || !(event.getSource().getCaster() instanceof Player player)) {
            return;
        }

        Rejection rejection = evaluate(event.getSpell());
        if (rejection == null) {
            return;
        }

        // Sends the rule's message to the caster before canceling.
        player.m_5661_(rejection.message(), true);
        event.setCanceled(true);
    }

    /**
     * A null message removes this thread's entry rather than storing null.
     */
    public static void setLastMessage(@Nullable Component message) {
        if (message == null) {
            LAST_MESSAGE.remove();
        } else {
            LAST_MESSAGE.set(message);
        }
    }

    @Nullable
    public static Component getLastMessage() {
        return LAST_MESSAGE.get();
    }

    /**
     * Rejects when the component is present on any of the listed shapes.
     */
    private static Rule denyPairs(Set<ResourceLocation> shapes, ResourceLocation component) {
        return (shapeId, componentIds) -> componentIds.contains(component) && shapes.contains(shapeId)
                ? incompatible(shapeId, component)
                : null;
    }

    /**
     * Rejects when the component is present on any shape outside the allowed set.
     */
    private static Rule allowOnlyShapes(ResourceLocation component, Set<ResourceLocation> allowedShapes) {
        return (shapeId, componentIds) -> componentIds.contains(component) && !allowedShapes.contains(shapeId)
                ? incompatible(shapeId, component)
                : null;
    }

    private static Rule exclusiveComponents(ResourceLocation component, String messageKey) {
        // Rejects when the component appears alongside at least one other distinct component,
        // passing the component id as a translation argument.
        return (shapeId, componentIds) -> componentIds.contains(component) && componentIds.size() > 1
                ? new Rejection(SpellValidityResult.CANNOT_CHANNEL, Component.m_237110_(messageKey,
                Component.m_237115_(component.toString())))
                : null;
    }

    private static Rule exclusiveComponentOnShape(ResourceLocation component, ResourceLocation shape, String messageKey) {
        // Same as exclusiveComponents but only on the one given shape, with the component and
        // shape ids as message arguments.
        return (shapeId, componentIds) -> componentIds.contains(component) && shape.equals(shapeId)
                && componentIds.size() > 1
                ? new Rejection(SpellValidityResult.CANNOT_CHANNEL, Component.m_237110_(messageKey,
                Component.m_237115_(component.toString()), Component.m_237115_(shape.toString())))
                : null;
    }

    /**
     * Shared message for shape and component conflicts; every rejection built here or above uses
     * CANNOT_CHANNEL.
     */
    private static Rejection incompatible(ResourceLocation shapeId, ResourceLocation componentId) {
        return new Rejection(SpellValidityResult.CANNOT_CHANNEL, Component.m_237110_(INCOMPATIBLE_MESSAGE,
                Component.m_237115_(shapeId.toString()), Component.m_237115_(componentId.toString())));
    }
}
