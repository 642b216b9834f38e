/*
 * Keeps a runic shield effect on server-side constructs whose hat has Runic Aegis and which have
 * an arm able to block, and removes it while they hunt or cannot block. The shield is refreshed
 * only on ticks picked by the configured interval, and its strength grows with the best
 * blocking-arm quality. huntRiskMultiplier uses the same quality to give a smaller factor for
 * better blockers.
 */
package com.belbevan.mia.construct;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.util.MIAEffectProtection;
import com.mna.api.entities.construct.ConstructCapability;
import com.mna.entities.constructs.animated.Construct;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RunicAegisService {

    private static final ResourceLocation HUNT = new ResourceLocation("mna", "hunt");

    private RunicAegisService() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Construct construct) || construct.m_9236_().m_5776_()) return;
        ItemStack hat = construct.getConstructData().getHat();
        if (!ConstructProgramData.hasAegis(hat)) return;
        if (isHunting(construct)) {
            MIAEffectProtection.removeAuthorized(construct, MIAEffectRegistry.RUNIC_SHIELD.get());
            return;
        }
        int blockQuality = ConstructArmQuality.bestQuality(construct.getConstructData(), ConstructCapability.BLOCK);
        if (blockQuality == 0) {
            MIAEffectProtection.removeAuthorized(construct, MIAEffectRegistry.RUNIC_SHIELD.get());
            return;
        }
        int interval = MIACommonConfig.RUNIC_AEGIS_REFRESH_INTERVAL_TICKS.get();
        // Adding the entity id offsets each construct's refresh tick: with an interval of 20, tick
        // 15 and id 45 give 60 mod 20 = 0, so it refreshes. floorMod keeps the result
        // non-negative.
        if (Math.floorMod(construct.f_19797_ + construct.m_19879_(), interval) != 0) return;
        // Quality 1 gives amplifier 3, 2 gives 5, 3 gives 7, and anything higher gives 8.
        int amplifier = switch (blockQuality) {
            case 1 -> 3;
            case 2 -> 5;
            case 3 -> 7;
            default -> 8;
        };
        construct.m_7292_(new MobEffectInstance(
            MIAEffectRegistry.RUNIC_SHIELD.get(),
            MIACommonConfig.RUNIC_AEGIS_EFFECT_DURATION_TICKS.get(),
            amplifier,
            false,
            true,
            true
        ));
    }

    public static boolean isHunting(Construct construct) {
        return construct.getCurrentCommand() != null && HUNT.equals(construct.getCurrentCommand().getType());
    }

    /**
     * Returns 1.0 without the enchantment or a blocking arm, and otherwise 0.6 down to 0.1 as
     * quality rises from 1 to 4.
     */
    public static float huntRiskMultiplier(Construct construct) {
        ItemStack hat = construct.getConstructData().getHat();
        if (!ConstructProgramData.hasAegis(hat)) return 1.0F;
        return switch (ConstructArmQuality.bestQuality(construct.getConstructData(), ConstructCapability.BLOCK)) {
            case 1 -> 0.6F;
            case 2 -> 0.4F;
            case 3 -> 0.2F;
            case 4 -> 0.1F;
            default -> 1.0F;
        };
    }
}
