// Stand-in for the magic mod's SpellEffect (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.parts;

import com.mna.Registries;
import com.mna.api.affinity.Affinity;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class SpellEffect implements ISpellComponent {
    private final ResourceLocation guiIcon;
    private final List<AttributeValuePair> attributes;

    public SpellEffect(ResourceLocation guiIcon, AttributeValuePair... attributes) {
        this.guiIcon = guiIcon;
        this.attributes = List.of(attributes);
    }

    public abstract ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext context);

    @Override public ResourceLocation getRegistryName() { return Registries.SpellEffect.get().getKey(this); }
    @Override public ResourceLocation getGuiIcon() { return guiIcon; }
    @Override public List<AttributeValuePair> getModifiableAttributes() { return attributes; }
    @Override public float initialComplexity() { return 0.0F; }
    @Override public int requiredXPForRote() { return 0; }
    @Override public int getTier(Level level) { return 1; }
    @Override public IFaction getFactionRequirement() { return null; }
    @Override public SpellPartTags getUseTag() { return SpellPartTags.NEUTRAL; }
    @Override public boolean isSilverSpell() { return false; }

    public Affinity getAffinity() { return Affinity.UNKNOWN; }
    public List<Affinity> getValidTinkerAffinities() { return List.of(getAffinity()); }
    public boolean targetsEntities() { return true; }
    public boolean targetsBlocks() { return false; }
    public boolean canBeChanneled() { return true; }
    public boolean isHellfireBoosted(Attribute attribute) { return false; }
    public List<SpellReagent> getRequiredReagents(@Nullable Player caster, @Nullable InteractionHand hand) { return new ArrayList<>(); }

    @Nullable
    public SoundEvent SoundEffect() { return null; }

    public void SpawnParticles(Level level, Vec3 impact, Vec3 normal, int age, @Nullable LivingEntity caster, @Nullable ISpellDefinition recipe) {
    }
}
