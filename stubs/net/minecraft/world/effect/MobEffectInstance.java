// Stand-in for Minecraft's MobEffectInstance (the game can't be had here): only what this mod uses.
package net.minecraft.world.effect;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private List<ItemStack> curativeItems;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
        if (other.curativeItems != null) this.curativeItems = new java.util.ArrayList<>(other.curativeItems);
    }

    public MobEffect m_19544_() { return effect; }

    public int m_19557_() { return duration; }

    public int m_19564_() { return amplifier; }

    public boolean m_19571_() { return ambient; }

    public boolean m_19572_() { return visible; }

    public boolean m_19575_() { return showIcon; }

    public boolean m_267577_() { return duration == INFINITE_DURATION; }

    public String m_19576_() { return effect.m_19481_(); }

    /** update: merges a newer instance of the same effect; true when something changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // Unlike the game, this stub keeps no hidden effect, so a replaced or weaker instance is
        // dropped rather than resumed later. It also copies any change in ambience, where the game
        // switches to ambient only together with another change.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && !m_267577_()
                && (other.m_267577_() || other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** tick: counts the duration down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onExpire) {
        // The entity and onExpire are ignored, and the effect's per-tick action never runs; only
        // the duration counts down.
        if (m_267577_()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    public List<ItemStack> getCurativeItems() {
        if (curativeItems == null) curativeItems = effect.getCurativeItems();
        return curativeItems;
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        // Orders only by remaining duration, longest first; the game's ordering also weighs
        // ambience and the effect's colour.
        return Integer.compare(o.duration, duration);
    }

    @Override
    public String toString() {
        return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
