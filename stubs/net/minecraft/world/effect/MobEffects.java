// Stand-in for Minecraft's MobEffects (the game can't be had here): only what this mod uses, each registered under its
// vanilla id.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect f_19597_ = named("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0))
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19606_ = named("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final MobEffect f_19607_ = named("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final MobEffect f_19613_ = named("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48) {
        @Override
        public double m_7048_(int amplifier, AttributeModifier modifier) { return -4.0 * (amplifier + 1); }
    }).m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", 0.0, AttributeModifier.Operation.ADDITION);
    /**
     * Poison here is a plain MobEffect with no per-tick action, so it never deals the periodic
     * damage the game's poison does.
     */
    public static final MobEffect f_19614_ = named("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87A363));

    private static MobEffect named(String name, MobEffect effect) {
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", name), effect);
        return effect;
    }
}
