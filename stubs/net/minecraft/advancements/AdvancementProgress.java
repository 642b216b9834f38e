// Stand-in for Minecraft's AdvancementProgress (the game can't be had here): criteria obtained so far.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> obtained = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = criteria; }

    public boolean m_8193_() { return !criteria.isEmpty() && obtained.containsAll(criteria); }

    public boolean m_8196_(String criterion) { return criteria.contains(criterion) && obtained.add(criterion); }
}
