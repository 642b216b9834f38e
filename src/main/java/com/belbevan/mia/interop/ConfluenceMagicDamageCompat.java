/*
 * Scales the attacker's Forge magic-tagged damage by the value of the Confluence "magic_damage"
 * attribute, so that attribute acts as a multiplier. The single hurt handler runs on the Forge
 * event bus and returns at the first failed check. The checks are: cancelled or non-positive
 * damage, a source outside the forge:is_magic damage type tag or matching either of two excluded
 * vanilla damage types, a non-living source entity, no attribute registered under that id, and an
 * attacker without the attribute.
 */
package com.belbevan.mia.interop;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ConfluenceMagicDamageCompat {
    /**
     * Attribute id owned by another mod; the registry lookup below yields null when that mod has
     * not registered it.
     */
    private static final ResourceLocation CONFLUENCE_MAGIC_DAMAGE =
            new ResourceLocation("confluence", "magic_damage");
    private static final TagKey<DamageType> FORGE_IS_MAGIC =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge", "is_magic"));

    private ConfluenceMagicDamageCompat() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Cancelled or zero damage will not be applied, so there is nothing worth multiplying.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }

        DamageSource source = event.getSource();
        if (!source.m_269533_(FORGE_IS_MAGIC)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_)) {
            return;
        }

        Entity entity = source.m_7639_();
        if (!(entity instanceof LivingEntity attacker)) {
            return;
        }

        // Looked up on each event rather than cached in a field, so the handler simply does
        // nothing when the attribute is absent.
        Attribute magicDamage = ForgeRegistries.ATTRIBUTES.getValue(CONFLUENCE_MAGIC_DAMAGE);
        if (magicDamage == null) {
            return;
        }

        AttributeInstance instance = attacker.m_21051_(magicDamage);
        if (instance != null) {
            // The attribute value multiplies the amount directly: 6.0 damage with a value of 1.5
            // becomes 9.0, and a value of 1.0 leaves it unchanged.
            event.setAmount(event.getAmount() * (float) instance.m_22135_());
        }
    }
}
