// Stand-in for the magic mod's SpellReagentsEvent (that mod can't be had here): only what this mod uses.
package com.mna.api.events;

import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.base.ISpellDefinition;
import java.util.ArrayList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class SpellReagentsEvent extends Event {
    private final LivingEntity caster;
    private final ISpellDefinition spell;
    private final ArrayList<SpellReagent> requiredReagents;

    public SpellReagentsEvent(LivingEntity caster, ISpellDefinition spell, ArrayList<SpellReagent> requiredReagents) {
        this.caster = caster;
        this.spell = spell;
        this.requiredReagents = requiredReagents;
    }

    public LivingEntity getCaster() { return caster; }
    public ISpellDefinition getSpell() { return spell; }
    public ArrayList<SpellReagent> getRequiredReagents() { return requiredReagents; }
}
