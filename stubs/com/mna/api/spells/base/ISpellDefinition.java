// Stand-in for the magic mod's ISpellDefinition (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.base;

import com.mna.api.affinity.Affinity;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public interface ISpellDefinition {
    @Nullable IModifiedSpellPart<Shape> getShape();

    List<IModifiedSpellPart<SpellEffect>> getComponents();

    IModifiedSpellPart<SpellEffect> getComponent(int index);

    int countComponents();

    void iterateComponents(Consumer<IModifiedSpellPart<SpellEffect>> consumer);

    boolean containsPart(ResourceLocation partId);

    HashMap<Affinity, Float> getAffinity();

    Affinity getHighestAffinity();

    void setOverrideAffinity(@Nullable Affinity affinity);

    float getManaCost();

    void setManaCost(float manaCost);

    boolean isValid();

    boolean isChargedSpell(ItemStack stack);

    List<SpellReagent> getReagents(@Nullable Player caster, @Nullable InteractionHand hand, @Nullable IItemHandler inventory);

    void writeToNBT(CompoundTag nbt);
}
