// Stand-in for the magic mod's ISpellComponent (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.base;

import com.mna.api.faction.IFaction;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.AttributeValuePair;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public interface ISpellComponent {
    ResourceLocation getRegistryName();

    ResourceLocation getGuiIcon();

    List<AttributeValuePair> getModifiableAttributes();

    float initialComplexity();

    int requiredXPForRote();

    int getTier(Level level);

    IFaction getFactionRequirement();

    SpellPartTags getUseTag();

    boolean isSilverSpell();
}
