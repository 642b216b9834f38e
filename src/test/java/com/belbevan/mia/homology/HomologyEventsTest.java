/*
 * Drives the homology damage hook by posting LivingDamageEvent on the Forge bus directly, so no
 * real damage is dealt. A caster is first tuned by casting a homology shape recipe that carries
 * SHADOW_DRAIN, and each test confirms this through the matching TUNED_* effect on the caster.
 * Targets are fresh TestWorld players. Damage sources are built from damage types held in the
 * registry under the other mods' namespaces, so whether a payload fires depends on how
 * HomologyDamageTags classifies that type. The caster's M&A casting resource is set to decide
 * whether the hit can be paid for.
 */
package com.belbevan.mia.homology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.ShapeCasts;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** Homology payloads applied on tagged spell damage. */
class HomologyEventsTest {

    /** The homology shape with Shadow Drain, cast from the player's hand: its payload. */
    static ServerPlayer tuned(String name, ResourceLocation shape) {
        // The recipe pairs the given homology shape with SHADOW_DRAIN, and casting it through
        // ShapeCasts is the only step that tunes the caster here.
        ServerPlayer caster = ShapeCasts.caster(name);
        ShapeCasts.cast(caster, ShapeCasts.recipe(shape, SpellRegistry.SHADOW_DRAIN));
        return caster;
    }

    /** Damage of a type that the other mod registers (an Iron's Spellbooks or a Goety spell's), dealt by the caster. */
    static DamageSource spellDamage(ServerPlayer caster, String type) {
        // The type id string is turned into a ResourceKey in the damage-type registry reached
        // through the caster's level, and the holder found there is what the DamageSource carries.
        Holder<DamageType> holder = caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(type)));
        // The caster fills both entity slots of the source, so a handler reading either one finds
        // the same player.
        return new DamageSource(holder, caster, caster);
    }

    static DamageSource issSpellDamage(ServerPlayer caster) {
        return spellDamage(caster, "irons_spellbooks:fire_magic");
    }

    /**
     * Throws IllegalStateException rather than returning null when the player has no M&A magic
     * capability.
     */
    static ICastingResource mana(ServerPlayer player) {
        return player.getCapability(PlayerMagicProvider.MAGIC).orElseThrow(IllegalStateException::new).getCastingResource();
    }

    /**
     * The order of the steps matters. The zero-mana hit comes first, on its own target, so a curse
     * there could only mean the mana check was skipped. Mana is then refilled before the untagged
     * and tagged hits on the second target, and the last assertion shows that the tagged hit spent
     * some of it.
     */
    @Test
    void tunedPayloadAppliesItsComponentsOnTaggedSpellDamageAndChargesMana() {
        ServerPlayer caster = tuned("homology_caster", SpellRegistry.SORCERERS_HOMOLOGY);
        ServerPlayer target = TestWorld.newPlayer("homology_target");
        ServerPlayer poorTarget = TestWorld.newPlayer("homology_poor_target");
        assertTrue(caster.m_21023_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get()));

        // With an empty pool, the tagged hit on poorTarget must leave it without SHADOW_CURSE.
        mana(caster).setAmount(0.0F);
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(poorTarget, issSpellDamage(caster), 3.0F));
        assertFalse(poorTarget.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));

        mana(caster).setAmount(mana(caster).getMaxAmount());
        // Untagged damage from the same caster carries no payload.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, caster.m_269291_().m_269075_(caster), 3.0F));
        assertFalse(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, issSpellDamage(caster), 3.0F));
        assertTrue(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
        assertTrue(mana(caster).getAmount() < mana(caster).getMaxAmount());
    }

    @Test
    void warlocksPayloadAppliesOnAGoetySpellHit() {
        ServerPlayer caster = tuned("warlock_caster", SpellRegistry.WARLOCKS_HOMOLOGY);
        ServerPlayer target = TestWorld.newPlayer("warlock_target");
        assertTrue(caster.m_21023_(MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get()));

        // The classification is checked before posting, so a failure here points at the tag lookup
        // rather than at the payload.
        assertEquals(HomologyFamily.GOETY, HomologyDamageTags.familyFor(spellDamage(caster, "goety:spell")));
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, spellDamage(caster, "goety:spell"), 3.0F));
        assertTrue(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
    }
}
