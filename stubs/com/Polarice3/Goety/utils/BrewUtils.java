// Stand-in for Goety's BrewUtils (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;

// Brew data lives in the stack's tag: "CustomBrewEffects", "AreaOfEffect" and "Lingering".
public class BrewUtils {
    public static List<BrewEffectInstance> getBrewEffects(ItemStack stack) {
        List<BrewEffectInstance> effects = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return effects;
        ListTag list = tag.m_128437_("CustomBrewEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            BrewEffectInstance effect = BrewEffectInstance.load(list.m_128728_(i));
            if (effect != null) effects.add(effect);
        }
        return effects;
    }

    public static void setCustomEffects(ItemStack stack, List<MobEffectInstance> effects, List<BrewEffectInstance> brewEffects) {
        PotionUtils.m_43552_(stack, effects);
        ListTag list = new ListTag();
        for (BrewEffectInstance effect : brewEffects) list.add(effect.save(new CompoundTag()));
        stack.m_41784_().m_128365_("CustomBrewEffects", list);
    }

    public static int getAreaOfEffect(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_("AreaOfEffect") : 0;
    }

    public static void setAreaOfEffect(ItemStack stack, int areaOfEffect) {
        stack.m_41784_().m_128405_("AreaOfEffect", areaOfEffect);
    }

    public static int getLingering(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_("Lingering") : 0;
    }

    // A thrown brew landing: its effects go to the entity it hit.
    public static void onHit(LivingEntity owner, ItemStack stack, Entity target, BlockPos pos, Direction direction) {
        if (!(target instanceof LivingEntity living)) return;
        for (MobEffectInstance effect : PotionUtils.m_43547_(stack)) living.m_147207_(new MobEffectInstance(effect), owner);
        int area = getAreaOfEffect(stack);
        for (BrewEffectInstance effect : getBrewEffects(stack))
            effect.getEffect().drinkBlockEffect(owner, owner, living, effect.getAmplifier(), area);
    }
}
