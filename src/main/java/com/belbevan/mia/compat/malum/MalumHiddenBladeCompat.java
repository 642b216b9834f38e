/*
 * Turns a hit on a server player who wears the Necklace of the Hidden Blade and holds a scythe
 * into a Malum Hidden Blade counter. onLivingHurt filters the event, then works on the player's
 * Malum capability data. If hiddenBladeCounterCooldown is nonzero, the hit disrupts the counter.
 * Otherwise it needs Wicked Intent, spawns a delayed impact entity scaled from the player's
 * attributes, starts the cooldown and cancels the damage. The cooldown field on the capability is
 * the state shared between calls, and each change to it is followed by syncSelf.
 */
package com.belbevan.mia.compat.malum;

import com.sammy.malum.common.capability.MalumLivingEntityDataCapability;
import com.sammy.malum.common.entity.hidden_blade.HiddenBladeDelayedImpactEntity;
import com.sammy.malum.common.item.ISpiritAffiliatedItem;
import com.sammy.malum.core.helpers.ParticleHelper;
import com.sammy.malum.registry.common.MobEffectRegistry;
import com.sammy.malum.registry.common.ParticleEffectTypeRegistry;
import com.sammy.malum.registry.common.SoundRegistry;
import com.sammy.malum.registry.common.item.ItemRegistry;
import com.sammy.malum.registry.common.item.ItemTagRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

final class MalumHiddenBladeCompat {
    /**
     * Cooldown set after a successful counter; a nonzero cooldown at or below this value is what
     * plays the disrupted sound.
     */
    private static final int ACTIVE_COOLDOWN = 200;
    /**
     * Cooldown set on a disruption; being above ACTIVE_COOLDOWN, it makes later disruptions silent
     * until it falls back to 200 or below.
     */
    private static final int DISRUPTED_COOLDOWN = 300;
    /**
     * Passed to the spawned HiddenBladeDelayedImpactEntity through setData.
     */
    private static final int COUNTER_DURATION = 25;
    /**
     * Looked up at hit time; if no attribute is registered under this name, the counter deals no
     * magic damage.
     */
    private static final ResourceLocation MAGIC_DAMAGE = new ResourceLocation("lodestone", "magic_damage");

    private MalumHiddenBladeCompat() {
    }

    static void onLivingHurt(LivingHurtEvent event) {
        // Zero or negative damage, or a hit already cancelled, never triggers or disrupts the
        // counter.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }

        // Only damage of type f_268464_ whose m_7639_ entity is a ServerPlayer passes; the pattern
        // variable binds that player for the rest of the method.
        if (!event.getSource().m_276093_(DamageTypes.f_268464_) || !(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack weapon = player.m_21205_();
        // The item from m_21205_ must carry Malum's SCYTHE tag, and the necklace check runs only
        // after the tag check passes.
        if (!weapon.m_204117_(ItemTagRegistry.SCYTHE) || !hasHiddenBladeNecklace(player)) {
            return;
        }

        // Without the capability nothing happens, and the event goes through uncancelled.
        MalumLivingEntityDataCapability.getCapabilityOptional(player).ifPresent(data -> {
            Level level = player.m_9236_();
            RandomSource random = level.m_213780_();

            // Attacking while the counter is still cooling down disrupts it and sets a longer cooldown.
            if (data.hiddenBladeCounterCooldown != 0) {
                // For example, a cooldown of 250 left by an earlier disruption is reset to 300
                // without a sound, while a cooldown of 150 plays the sound first.
                if (data.hiddenBladeCounterCooldown <= ACTIVE_COOLDOWN) {
                    playSound(player, SoundRegistry.HIDDEN_BLADE_DISRUPTED.get(), 1.0F,
                            Mth.m_216267_(random, 0.7F, 0.8F));
                }
                data.hiddenBladeCounterCooldown = DISRUPTED_COOLDOWN;
                MalumLivingEntityDataCapability.syncSelf(player);
                // A disruption returns without cancelling the event, so the player still takes the
                // hit.
                return;
            }

            MobEffectInstance intent = player.m_21124_(MobEffectRegistry.WICKED_INTENT.get());
            if (intent == null) {
                // With no Wicked Intent the cooldown stays 0 and the damage is not cancelled.
                return;
            }

            Vec3 direction = player.m_20154_();
            Vec3 damageCenter = player.m_20182_().m_82549_(direction);
            AttributeMap attributes = player.m_21204_();
            // Clamps attribute f_22283_ to 0..2 and scales it by intent.m_19564_() * 2 + 1; for
            // example, a clamped 1.0 and m_19564_ of 1 give a multiplier of 3.
            float multiplier = (float) Mth.m_14008_(attributes.m_22181_(Attributes.f_22283_), 0.0, 2.0)
                    * (intent.m_19564_() * 2 + 1);
            // Both damage values are the attribute divided by 25 times the multiplier; an f_22281_
            // value of 10 with a multiplier of 3 gives 1.2.
            float physicalDamage = (float) (attributes.m_22181_(Attributes.f_22281_) / 25.0) * multiplier;
            Attribute magicDamage = ForgeRegistries.ATTRIBUTES.getValue(MAGIC_DAMAGE);
            float magicDamageValue = magicDamage == null ? 0.0F
                    : (float) (attributes.m_22181_(magicDamage) / 25.0) * multiplier;

            // Spawns one block along the m_20154_ direction from m_20182_, with y lowered by 3 and
            // raised by half of m_20206_.
            HiddenBladeDelayedImpactEntity counter = new HiddenBladeDelayedImpactEntity(level,
                    damageCenter.f_82479_, damageCenter.f_82480_ - 3.0 + player.m_20206_() / 2.0F, damageCenter.f_82481_);
            counter.setData(player, physicalDamage, magicDamageValue, COUNTER_DURATION);
            counter.m_37446_(weapon);
            level.m_7967_(counter);

            // The cooldown is set only after the entity is added to the level.
            data.hiddenBladeCounterCooldown = ACTIVE_COOLDOWN;
            // Intent that m_267577_ reports true is kept, so that case can trigger a counter again
            // once the cooldown is back to 0.
            if (!intent.m_267577_()) {
                player.m_21195_(intent.m_19544_());
            }

            for (int i = 0; i < 3; i++) {
                playSound(player, SoundRegistry.HIDDEN_BLADE_UNLEASHED.get(), 3.0F,
                        Mth.m_216267_(random, 0.75F, 1.25F));
            }
            ParticleHelper.SlashParticleEffectBuilder particle = ParticleHelper
                    .createSlashingEffect(ParticleEffectTypeRegistry.HIDDEN_BLADE_COUNTER_FLURRY);
            // The slash particles take the weapon's spirit type only when its item implements
            // ISpiritAffiliatedItem.
            if (weapon.m_41720_() instanceof ISpiritAffiliatedItem spiritAffiliatedItem) {
                particle.setSpiritType(spiritAffiliatedItem);
            }
            particle.setRandomSlashAngle(random)
                    .mirrorRandomly(random)
                    .spawnForwardSlashingParticle(player, direction);

            // Syncs after the new cooldown is set, and only then cancels the hurt event so the
            // triggering damage is dropped.
            MalumLivingEntityDataCapability.syncSelf(player);
            event.setCanceled(true);
        });
    }

    private static boolean hasHiddenBladeNecklace(ServerPlayer player) {
        // Reports false when the player has no Curios inventory, as well as when no necklace is
        // found in it.
        return CuriosApi.getCuriosInventory(player)
                .map(handler -> handler.findFirstCurio(ItemRegistry.NECKLACE_OF_THE_HIDDEN_BLADE.get()).isPresent())
                .orElse(false);
    }

    private static void playSound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Passes a null player to m_6263_ and the player's m_5720_ value as the category.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound,
                player.m_5720_(), volume, pitch);
    }
}
