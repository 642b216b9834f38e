// Stand-in for the magic mod's SpellAdjustingContext (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.adjusters;

import com.mna.api.spells.base.ISpellDefinition;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class SpellAdjustingContext {
    public final ItemStack stack;
    public final LivingEntity caster;
    public final InteractionHand hand;
    public final ISpellDefinition spell;
    public final SpellCastStage stage;
    public final boolean forceAdjust;

    public SpellAdjustingContext(ItemStack stack, LivingEntity caster, InteractionHand hand, boolean forceAdjust, ISpellDefinition spell, SpellCastStage stage) {
        this.stack = stack;
        this.caster = caster;
        this.hand = hand;
        this.forceAdjust = forceAdjust;
        this.spell = spell;
        this.stage = stage;
    }
}
