// Stand-in for the magic mod's SpellCastEvent (that mod can't be had here): only what this mod uses.
package com.mna.api.events;

import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import javax.annotation.Nullable;
import net.minecraftforge.eventbus.api.Event;

public class SpellCastEvent extends Event {
    private final SpellSource source;
    private final ISpellDefinition spell;
    private final SpellContext context;

    public SpellCastEvent(SpellSource source, ISpellDefinition spell, @Nullable SpellContext context) {
        this.source = source;
        this.spell = spell;
        this.context = context;
    }

    @Override public boolean isCancelable() { return true; }

    public SpellSource getSource() { return source; }
    public ISpellDefinition getSpell() { return spell; }
    @Nullable public SpellContext getContext() { return context; }
}
