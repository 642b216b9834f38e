// Stand-in for Forge's EntityAttributeModificationEvent (the game can't be had here): keeps the attributes added per entity type.
package net.minecraftforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    /** Plumbing: per entity type, the attributes added with their base value (null: the attribute's default). */
    public final Map<EntityType<?>, Map<Attribute, Double>> added = new LinkedHashMap<>();

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        added.computeIfAbsent(entityType, t -> new LinkedHashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        added.computeIfAbsent(entityType, t -> new LinkedHashMap<>()).put(attribute, null);
    }

    /** Whether the type has the attribute; the stand-in knows only the attributes added through this event. */
    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        return added.getOrDefault(entityType, Map.of()).containsKey(attribute);
    }
}
