/*
 * Adds true damage on top of qualifying hits: a Forge-bus LivingHurtEvent handler at HIGH priority
 * checks the attacker and the DawnmakerItem it holds, then passes a configured fraction of the hit
 * to PurgatorialDamage.applyTrueDamage, leaving the event's own amount unchanged.
 */
package com.belbevan.mia.item;

import com.belbevan.mia.combat.PurgatorialDamage;
import com.belbevan.mia.combat.SupplementalDamageContext;
import com.belbevan.mia.config.MIACommonConfig;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DawnmakerCombatEvents
{
    private DawnmakerCombatEvents()
    {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event)
    {
        // Skips when m_5776_ is true, for non-positive amounts, and while
        // SupplementalDamageContext is active, so damage dealt inside that context adds nothing
        // more.
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F ||
                SupplementalDamageContext.isActive())
        {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof Player attacker) ||
                !event.getSource().m_276093_(DamageTypes.f_268464_) ||
                !(attacker.m_21205_().m_41720_() instanceof DawnmakerItem dawnmaker) ||
                dawnmaker.eidolonStage() < 6)
        {
            return;
        }

        double ratio = MIACommonConfig.DAWNMAKER_EIDOLON_VI_TRUE_DAMAGE_RATIO.get();
        // Extra damage scales with the incoming amount: a 10.0 hit with ratio 0.25 adds 2.5.
        float extraDamage = (float) (event.getAmount() * ratio);
        PurgatorialDamage.applyTrueDamage(attacker, event.getEntity(), extraDamage);
    }
}
