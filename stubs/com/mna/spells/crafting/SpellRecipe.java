// Stand-in for the magic mod's SpellRecipe (that mod can't be had here): only what this mod uses.
package com.mna.spells.crafting;

import com.mna.Registries;
import com.mna.api.affinity.Affinity;
import com.mna.api.capabilities.IPlayerProgression;
import com.mna.api.faction.IFaction;
import com.mna.api.particles.MAParticleType;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.items.ItemInit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

/**
 * NBT layout (kept under the key "spell" of the given tag): "shape" {id, attributes}, "components"
 * {count, "0".."n" {id, attributes}}, optional "override_affinity", "mana_cost", "particle_color", "charged".
 */
public class SpellRecipe implements ISpellDefinition, com.belbevan.mia.spell.gemstone.GemstoneCastDataHolder {
    /** The holder interface that the mod's mixin (mixin/SpellRecipeMixin) adds to the magic mod's class at load. */
    private com.belbevan.mia.spell.gemstone.GemstoneCastData gemstoneCastData;
    @Override public com.belbevan.mia.spell.gemstone.GemstoneCastData mia$getGemstoneCastData() { return gemstoneCastData; }
    @Override public void mia$setGemstoneCastData(com.belbevan.mia.spell.gemstone.GemstoneCastData data) { gemstoneCastData = data; }

    private ModifiedSpellPart<Shape> shape;
    private final List<IModifiedSpellPart<SpellEffect>> components = new ArrayList<>();
    private Affinity overrideAffinity;
    private Float manaCostOverride;
    private int particleColorOverride = -1;
    private boolean charged;

    public SpellRecipe() {}

    public void setShape(@Nullable Shape part) { this.shape = part == null ? null : new ModifiedSpellPart<>(part); }

    public ModifiedSpellPart<SpellEffect> addComponent(SpellEffect part) {
        ModifiedSpellPart<SpellEffect> modified = new ModifiedSpellPart<>(part);
        components.add(modified);
        return modified;
    }

    @Override @Nullable public IModifiedSpellPart<Shape> getShape() { return shape; }
    @Override public List<IModifiedSpellPart<SpellEffect>> getComponents() { return components; }
    @Override public IModifiedSpellPart<SpellEffect> getComponent(int index) { return components.get(index); }
    @Override public int countComponents() { return components.size(); }
    @Override public void iterateComponents(Consumer<IModifiedSpellPart<SpellEffect>> consumer) { components.forEach(consumer); }

    public <T extends ISpellComponent> boolean containsPart(T part) {
        if (shape != null && shape.getPart() == part) return true;
        for (IModifiedSpellPart<SpellEffect> c : components) if (c.getPart() == part) return true;
        return false;
    }

    @Override public boolean containsPart(ResourceLocation partId) {
        if (partId == null) return false;
        if (shape != null && shape.getPart() != null && partId.equals(shape.getPart().getRegistryName())) return true;
        for (IModifiedSpellPart<SpellEffect> c : components)
            if (c.getPart() != null && partId.equals(c.getPart().getRegistryName())) return true;
        return false;
    }

    @Override public HashMap<Affinity, Float> getAffinity() {
        HashMap<Affinity, Float> result = new HashMap<>();
        float total = 0;
        for (IModifiedSpellPart<SpellEffect> c : components) {
            if (c.getPart() == null) continue;
            float weight = Math.max(1.0F, c.getPart().initialComplexity());
            result.merge(c.getPart().getAffinity(), weight, Float::sum);
            total += weight;
        }
        if (overrideAffinity != null) {
            result.clear();
            result.put(overrideAffinity, Math.max(1.0F, total));
        }
        return result;
    }

    @Override public Affinity getHighestAffinity() {
        Affinity best = Affinity.UNKNOWN;
        float bestWeight = -1;
        for (Map.Entry<Affinity, Float> e : getAffinity().entrySet())
            if (e.getValue() > bestWeight) { best = e.getKey(); bestWeight = e.getValue(); }
        return best;
    }

    @Override public void setOverrideAffinity(@Nullable Affinity affinity) { this.overrideAffinity = affinity; }

    /** The sum of the parts' complexity plus each attribute step moved from its default. */
    @Override public float getManaCost() {
        if (manaCostOverride != null) return manaCostOverride;
        float cost = 0;
        List<IModifiedSpellPart<? extends ISpellComponent>> parts = new ArrayList<>(components);
        if (shape != null) parts.add(shape);
        for (IModifiedSpellPart<? extends ISpellComponent> p : parts) {
            if (p.getPart() == null) continue;
            cost += p.getPart().initialComplexity();
            for (Attribute a : p.getContainedAttributes()) {
                float step = p.getStep(a);
                if (step > 0) cost += (float) Math.ceil(Math.abs(p.getValueWithoutMultipliers(a) - p.getDefaultValue(a)) / step) * p.getStepComplexity(a);
            }
        }
        return cost;
    }

    @Override public void setManaCost(float manaCost) { this.manaCostOverride = manaCost; }

    @Override public boolean isValid() {
        if (shape == null || shape.getPart() == null || components.isEmpty()) return false;
        for (IModifiedSpellPart<SpellEffect> c : components) {
            if (c.getPart() == null) return false;
            if (shape.getPart().isChanneled() && !c.getPart().canBeChanneled()) return false;
        }
        return true;
    }

    public SpellValidityResult isCraftable(Level level, @Nullable IPlayerProgression progression, boolean creative, boolean allowChanneled, boolean checkFaction) {
        if (shape == null || shape.getPart() == null || components.isEmpty()) return SpellValidityResult.INVALID;
        for (IModifiedSpellPart<SpellEffect> c : components) {
            if (c.getPart() == null) return SpellValidityResult.INVALID;
            if (!allowChanneled && shape.getPart().isChanneled() && !c.getPart().canBeChanneled()) return SpellValidityResult.CANNOT_CHANNEL;
        }
        if (!creative && progression != null && getTier(level) > progression.getTier()) return SpellValidityResult.TIER_TOO_LOW;
        if (checkFaction && !creative) {
            List<ISpellComponent> parts = new ArrayList<>();
            parts.add(shape.getPart());
            components.forEach(c -> parts.add(c.getPart()));
            for (ISpellComponent part : parts) {
                IFaction required = part.getFactionRequirement();
                if (required != null && (progression == null || progression.getAlliedFaction() != required)) return SpellValidityResult.FACTION_MISMATCH;
            }
        }
        return SpellValidityResult.VALID;
    }

    public int getTier(Level level) {
        int tier = shape != null && shape.getPart() != null ? shape.getPart().getTier(level) : 1;
        for (IModifiedSpellPart<SpellEffect> c : components) if (c.getPart() != null) tier = Math.max(tier, c.getPart().getTier(level));
        return tier;
    }

    public boolean isChanneled() { return shape != null && shape.getPart() != null && shape.getPart().isChanneled(); }

    public int getMaxChannelTime() { return isChanneled() ? shape.getPart().maxChannelTime(shape) : 0; }

    public int getCooldown(@Nullable LivingEntity caster) {
        return shape != null && shape.getPart() != null ? shape.getPart().baselineCooldown() : 0;
    }

    public int getParticleColorOverride() { return particleColorOverride; }

    public void setParticleColorOverride(int color) { this.particleColorOverride = color; }

    public MAParticleType colorParticle(MAParticleType particle, @Nullable Entity caster) {
        if (particleColorOverride != -1)
            particle.setColor((particleColorOverride >> 16) & 0xFF, (particleColorOverride >> 8) & 0xFF, particleColorOverride & 0xFF);
        return particle;
    }

    @Override public boolean isChargedSpell(ItemStack stack) { return charged; }

    @Override public List<SpellReagent> getReagents(@Nullable Player caster, @Nullable InteractionHand hand, @Nullable IItemHandler inventory) {
        List<SpellReagent> reagents = new ArrayList<>();
        for (IModifiedSpellPart<SpellEffect> c : components) if (c.getPart() != null) reagents.addAll(c.getPart().getRequiredReagents(caster, hand));
        return reagents;
    }

    public ItemStack createAsSpell() {
        ItemStack stack = new ItemStack(ItemInit.SPELL.get());
        writeToNBT(stack.m_41784_());
        return stack;
    }

    public static boolean stackContainsSpell(ItemStack stack) {
        return stack != null && stack.m_41783_() != null && stack.m_41783_().m_128441_("spell");
    }

    @Override public void writeToNBT(CompoundTag nbt) {
        CompoundTag spell = new CompoundTag();
        if (shape != null && shape.getPart() != null) spell.m_128365_("shape", writePart(shape));
        CompoundTag list = new CompoundTag();
        list.m_128405_("count", components.size());
        for (int i = 0; i < components.size(); i++) list.m_128365_(String.valueOf(i), writePart(components.get(i)));
        spell.m_128365_("components", list);
        if (overrideAffinity != null) spell.m_128359_("override_affinity", overrideAffinity.name());
        if (manaCostOverride != null) spell.m_128350_("mana_cost", manaCostOverride);
        if (particleColorOverride != -1) spell.m_128405_("particle_color", particleColorOverride);
        if (charged) spell.m_128379_("charged", true);
        nbt.m_128365_("spell", spell);
    }

    public static SpellRecipe fromNBT(@Nullable CompoundTag nbt) {
        SpellRecipe recipe = new SpellRecipe();
        if (nbt == null) return recipe;
        CompoundTag spell;
        if (nbt.m_128441_("spell")) spell = nbt.m_128469_("spell");
        else if (nbt.m_128441_("shape") || nbt.m_128441_("components")) spell = nbt;
        else return recipe;
        if (spell.m_128441_("shape")) {
            CompoundTag tag = spell.m_128469_("shape");
            Shape part = Registries.Shape.get().getValue(new ResourceLocation(tag.m_128461_("id")));
            if (part != null) {
                recipe.shape = new ModifiedSpellPart<>(part);
                readAttributes(recipe.shape, tag);
            }
        }
        CompoundTag list = spell.m_128469_("components");
        for (int i = 0; i < list.m_128451_("count"); i++) {
            CompoundTag tag = list.m_128469_(String.valueOf(i));
            SpellEffect part = Registries.SpellEffect.get().getValue(new ResourceLocation(tag.m_128461_("id")));
            ModifiedSpellPart<SpellEffect> modified = new ModifiedSpellPart<>(part);
            if (part != null) readAttributes(modified, tag);
            recipe.components.add(modified);
        }
        if (spell.m_128441_("override_affinity")) recipe.overrideAffinity = Affinity.valueOf(spell.m_128461_("override_affinity"));
        if (spell.m_128441_("mana_cost")) recipe.manaCostOverride = spell.m_128457_("mana_cost");
        if (spell.m_128441_("particle_color")) recipe.particleColorOverride = spell.m_128451_("particle_color");
        recipe.charged = spell.m_128471_("charged");
        return recipe;
    }

    private static CompoundTag writePart(IModifiedSpellPart<? extends ISpellComponent> part) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", String.valueOf(part.getPart().getRegistryName()));
        CompoundTag attributes = new CompoundTag();
        for (Attribute a : part.getContainedAttributes()) attributes.m_128350_(a.name(), part.getValueWithoutMultipliers(a));
        tag.m_128365_("attributes", attributes);
        return tag;
    }

    private static void readAttributes(IModifiedSpellPart<? extends ISpellComponent> part, CompoundTag tag) {
        CompoundTag attributes = tag.m_128469_("attributes");
        for (Attribute a : part.getContainedAttributes())
            if (attributes.m_128441_(a.name())) part.setValue(a, attributes.m_128457_(a.name()));
    }
}
