/*
 * Defines a netherite-tier sword whose bonuses grow with an Eidolon stage from 0 to 6, fixed for
 * each item instance. Held in the main hand, it adds base damage, attack speed and reach, then
 * layers stage-gated modifiers whose sizes come from MIACommonConfig. Stages 3 and 5 scale the
 * bonuses that stages 1 and 2 grant. The tooltip either summarises the stage or, in its expanded
 * form, lists every stage with its configured percentages, coloured by whether each is unlocked.
 * GeckoLib drives a looping idle animation, and the client gets a renderer created on first
 * request.
 */
package com.belbevan.mia.item;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.item.renderer.DawnmakerRenderer;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.spell.spellblade.etching.ApothicAttributes;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class DawnmakerItem extends SwordItem implements GeoItem {
    /**
     * Packed RGB colours for the item name and the short tooltip line.
     */
    private static final int NAME_COLOR = 0x7BEBFC;
    private static final int TOOLTIP_COLOR = 0xB7B7BC;
    private static final int BASE_ATTACK_DAMAGE = 7;
    private static final float ATTACK_SPEED_MODIFIER = -2.4f;
    /**
     * Fixed UUIDs give each modifier a stable identity across calls; the five must stay distinct
     * because the attribute system keys modifiers by UUID.
     */
    private static final UUID ENTITY_REACH_MODIFIER_UUID = UUID.fromString("b82f09fb-4eb7-4678-8b5e-e1d9dec2f959");
    private static final UUID CRIT_DAMAGE_MODIFIER_UUID = UUID.fromString("f2a61f27-a183-4a76-955f-a4482b955538");
    private static final UUID MAX_HEALTH_MODIFIER_UUID = UUID.fromString("591792fa-5ff5-46e2-8b06-aacba4f97bc7");
    private static final UUID ATTACK_DAMAGE_MULTIPLIER_UUID = UUID.fromString("ab03d935-6bf4-4015-a327-27ff214957d4");
    private static final UUID DAMAGE_REDUCTION_MODIFIER_UUID = UUID.fromString("ad231278-e936-40f5-b635-a63ea80b3e16");

    /**
     * Indexed by stage: entry 0 serves stage-zero items, and entries 1 to 6 build the per-stage
     * tooltip keys; the constructor's range check keeps every index in bounds.
     */
    private static final String[] EIDOLON_STAGE_NAMES = {"zero", "i", "ii", "iii", "iv", "v", "vi"};
    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("animation.dawnmaker.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed per item instance, so a different stage needs a different DawnmakerItem.
     */
    private final int eidolonStage;

    public DawnmakerItem(Properties properties, int eidolonStage) {
        super(Tiers.NETHERITE, BASE_ATTACK_DAMAGE, ATTACK_SPEED_MODIFIER, properties);
        // Rejects stages outside 0 to 6 up front, since the stage indexes EIDOLON_STAGE_NAMES and
        // gates the modifier tiers.
        if (eidolonStage < 0 || eidolonStage > 6) {
            throw new IllegalArgumentException("Dawnmaker Eidolon stage must be between 0 and 6");
        }
        this.eidolonStage = eidolonStage;
    }

    public int eidolonStage() {
        return eidolonStage;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot equipmentSlot) {
        // Only the main hand gets these modifiers; every other slot falls back to the parent's
        // modifiers at the end.
        if (equipmentSlot == EquipmentSlot.MAINHAND) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            // Reuses the inherited modifier UUIDs with the parent's damage value m_43299_() and
            // this class's speed constant; reach gets a flat +2 under its own UUID.
            builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Dawnmaker modifier", m_43299_(), AttributeModifier.Operation.ADDITION));
            builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Dawnmaker modifier", ATTACK_SPEED_MODIFIER, AttributeModifier.Operation.ADDITION));
            builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(ENTITY_REACH_MODIFIER_UUID, "Dawnmaker reach modifier", 2, AttributeModifier.Operation.ADDITION));

            var critDamage = ApothicAttributes.critDamage();
            // Stage 1 adds critical damage only when ApothicAttributes.critDamage() returns an
            // attribute; a null leaves the bonus out instead of failing. From stage 3 the amount
            // is scaled: for example, a configured 0.5 with a 0.2 enhancement gives 0.5 × 1.2 =
            // 0.6.
            if (eidolonStage >= 1 && critDamage != null) {
                double critDamageAmount = MIACommonConfig.DAWNMAKER_EIDOLON_I_CRIT_DAMAGE.get();
                if (eidolonStage >= 3) {
                    critDamageAmount *= 1.0D + MIACommonConfig.DAWNMAKER_EIDOLON_III_EIDOLON_I_ENHANCEMENT.get();
                }
                builder.put(
                    critDamage,
                    new AttributeModifier(CRIT_DAMAGE_MODIFIER_UUID, "Dawnmaker Eidolon critical damage", critDamageAmount, AttributeModifier.Operation.ADDITION)
                );
            }

            // Stage 2 adds two MULTIPLY_TOTAL modifiers, one on the same attribute as the additive
            // base damage above; the multimap keeps both. Stage 5 scales both values: for example,
            // a configured 0.2 with a 0.5 enhancement gives 0.2 × 1.5 = 0.3, while stages 2 to 4
            // keep the factor 1.0.
            if (eidolonStage >= 2) {
                double eidolonIIMultiplier = eidolonStage >= 5
                    ? 1.0D + MIACommonConfig.DAWNMAKER_EIDOLON_V_EIDOLON_II_ENHANCEMENT.get()
                    : 1.0D;
                builder.put(
                    Attributes.f_22276_,
                    new AttributeModifier(
                        MAX_HEALTH_MODIFIER_UUID,
                        "Dawnmaker Eidolon maximum health",
                        MIACommonConfig.DAWNMAKER_EIDOLON_II_MAX_HEALTH.get() * eidolonIIMultiplier,
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                    )
                );
                builder.put(
                    Attributes.f_22281_,
                    new AttributeModifier(
                        ATTACK_DAMAGE_MULTIPLIER_UUID,
                        "Dawnmaker Eidolon attack damage",
                        MIACommonConfig.DAWNMAKER_EIDOLON_II_ATTACK_DAMAGE.get() * eidolonIIMultiplier,
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                    )
                );
            }

            // From stage 4, a flat amount is added to the mod's own damage reduction attribute.
            if (eidolonStage >= 4) {
                builder.put(
                    MIAAttributeRegistry.DAMAGE_REDUCTION.get(),
                    new AttributeModifier(
                        DAMAGE_REDUCTION_MODIFIER_UUID,
                        "Dawnmaker Eidolon damage reduction",
                        MIACommonConfig.DAWNMAKER_EIDOLON_IV_DAMAGE_REDUCTION.get(),
                        AttributeModifier.Operation.ADDITION
                    )
                );
            }

            return builder.build();
        }

        return super.m_7167_(equipmentSlot);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name is the stack's translated description key, tinted with NAME_COLOR.
        return Component.m_237115_(m_5671_(stack))
            .m_130938_(style -> style.m_131148_(TextColor.m_131266_(NAME_COLOR)));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        // When Screen.m_96638_() is true, the per-stage breakdown replaces the short summary and
        // its hint line; in both cases the parent's tooltip lines are appended afterwards.
        if (Screen.m_96638_()) {
            appendAdvancedTooltip(tooltipComponents);
        } else {
            tooltipComponents.add(Component.m_237115_("tooltip.mia.dawnmaker")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(TOOLTIP_COLOR))));
            // The stage name picks the translation key; for example, stage 3 gives
            // tooltip.mia.weapons.eidolon_iii.
            tooltipComponents.add(Component.m_237115_("tooltip.mia.weapons.eidolon_" + EIDOLON_STAGE_NAMES[eidolonStage]));
            tooltipComponents.add(Component.m_237115_("tooltip.mia.shift_hold.advanced_tooltips"));
        }

        super.m_7373_(stack, level, tooltipComponents, isAdvanced);
    }

    private void appendAdvancedTooltip(List<Component> tooltipComponents) {
        tooltipComponents.add(Component.m_237115_("tooltip.mia.weapons.eidolon_title"));
        // Lists stages 1 to 6 whatever the item's own stage is; for example, a stage 3 item marks
        // 1 to 3 active and 4 to 6 inactive, giving keys such as
        // tooltip.mia.dawnmaker.eidolon_iv.inactive.
        for (int stage = 1; stage <= 6; stage++) {
            boolean unlocked = eidolonStage >= stage;
            String status = unlocked ? "active" : "inactive";
            tooltipComponents.add(Component.m_237110_(
                "tooltip.mia.dawnmaker.eidolon_" + EIDOLON_STAGE_NAMES[stage] + "." + status,
                eidolonTooltipArgs(stage, unlocked)
            ));
        }
    }

    private static Object[] eidolonTooltipArgs(int stage, boolean unlocked) {
        // Supplies the format arguments each stage's translation expects: one percentage for most
        // stages, two for stage 2, and none for any number outside 1 to 6.
        return switch (stage) {
            case 1 -> new Object[]{percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_I_CRIT_DAMAGE.get(), unlocked)};
            case 2 -> new Object[]{
                percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_II_MAX_HEALTH.get(), unlocked),
                percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_II_ATTACK_DAMAGE.get(), unlocked)
            };
            case 3 -> new Object[]{percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_III_EIDOLON_I_ENHANCEMENT.get(), unlocked)};
            case 4 -> new Object[]{percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_IV_DAMAGE_REDUCTION.get(), unlocked)};
            case 5 -> new Object[]{percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_V_EIDOLON_II_ENHANCEMENT.get(), unlocked)};
            case 6 -> new Object[]{percentComponent(MIACommonConfig.DAWNMAKER_EIDOLON_VI_TRUE_DAMAGE_RATIO.get(), unlocked)};
            default -> new Object[0];
        };
    }

    /**
     * Unlocked values show in AQUA and locked ones in DARK_AQUA, so the colour matches the active
     * or inactive key the caller chose.
     */
    private static Component percentComponent(double value, boolean unlocked) {
        return Component.m_237113_(percent(value) + "%")
            .m_130940_(unlocked ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA);
    }

    private static long percent(double value) {
        // Converts a ratio to a whole percent, rounding halves up and raising negatives to zero;
        // for example, 0.125 becomes 13 and -0.1 becomes 0.
        return Math.max(0L, Math.round(value * 100.0));
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with zero transition time sets the looping idle animation on each
        // update and continues it.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache created once per item at construction, which GeckoLib uses to hold
        // this item's animation state.
        return cache;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created on the first getCustomRenderer call and reused afterwards, so the renderer
            // is not built until the client first renders the item.
            private DawnmakerRenderer renderer;

            @NotNull
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new DawnmakerRenderer();
                }
                return renderer;
            }
        });
    }
}
