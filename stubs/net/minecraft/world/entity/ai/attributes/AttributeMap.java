// Stand-in for Minecraft's AttributeMap (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The entity's attributes; an attribute asked for the first time starts at its default value. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute); }

    public double m_22181_(Attribute attribute) { return m_22146_(attribute).m_22135_(); }

    public double m_22185_(Attribute attribute) { return m_22146_(attribute).m_22115_(); }
}
