// Stand-in for the magic mod's TimedDelayedSpellEffect (that mod can't be had here): only what this mod uses.
package com.mna.api.timing;

import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;

/** A spell's components applied to a target after a delay. */
public class TimedDelayedSpellEffect {
    private int delay;
    private final ISpellDefinition spell;
    private final SpellSource source;
    private final SpellTarget target;
    private final SpellContext context;

    public TimedDelayedSpellEffect(int delay, ISpellDefinition spell, SpellSource source, SpellTarget target, SpellContext context) {
        this.delay = delay;
        this.spell = spell;
        this.source = source;
        this.target = target;
        this.context = context;
    }

    public boolean tick() {
        if (--delay > 0) return false;
        SpellCaster.ApplyComponents(spell, source, target, context);
        return true;
    }
}
