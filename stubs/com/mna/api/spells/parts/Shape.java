// Stand-in for the magic mod's Shape (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.parts;

import com.mna.Registries;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public abstract class Shape implements ISpellComponent {
    private final ResourceLocation guiIcon;
    private final List<AttributeValuePair> attributes;

    public Shape(ResourceLocation guiIcon, AttributeValuePair... attributes) {
        this.guiIcon = guiIcon;
        this.attributes = List.of(attributes);
    }

    public abstract List<SpellTarget> Target(SpellSource source, Level level, IModifiedSpellPart<Shape> modificationData, ISpellDefinition recipe);

    /** A cast without a player aiming: by default the same as Target. */
    public List<SpellTarget> TargetNPCCast(SpellSource source, Level level, IModifiedSpellPart<Shape> modificationData, ISpellDefinition recipe, SpellTarget target) {
        return Target(source, level, modificationData, recipe);
    }

    @Override public ResourceLocation getRegistryName() { return Registries.Shape.get().getKey(this); }
    @Override public ResourceLocation getGuiIcon() { return guiIcon; }
    @Override public List<AttributeValuePair> getModifiableAttributes() { return attributes; }
    @Override public float initialComplexity() { return 0.0F; }
    @Override public int requiredXPForRote() { return 0; }
    @Override public int getTier(Level level) { return 1; }
    @Override public IFaction getFactionRequirement() { return null; }
    @Override public SpellPartTags getUseTag() { return SpellPartTags.NEUTRAL; }
    @Override public boolean isSilverSpell() { return false; }

    public boolean isChanneled() { return false; }
    public int maxChannelTime(IModifiedSpellPart<Shape> modificationData) { return 0; }
    public boolean spawnsTargetEntity() { return false; }
    public boolean affectsCaster() { return false; }
    public boolean canBeOnRandomStaff() { return true; }
    public int baselineCooldown() { return 0; }
}
