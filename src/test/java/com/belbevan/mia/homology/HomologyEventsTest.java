package com.belbevan.mia.homology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.puzzlebox.GreenFlameProjectile;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** Homology payloads: staged on a cast, attached to spawned spell entities, applied on tagged spell damage. */
class HomologyEventsTest {

    static SpellRecipe shadowDrain() {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(com.mna.Registries.Shape.get().getValue(SpellRegistry.SKYFIRE));
        recipe.addComponent(com.mna.Registries.SpellEffect.get().getValue(SpellRegistry.SHADOW_DRAIN));
        return recipe;
    }

    /** Damage of a type that the other mod registers (an Iron's Spellbooks or a Goety spell's), dealt by the caster. */
    static DamageSource spellDamage(ServerPlayer caster, String type) {
        Holder<DamageType> holder = caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(type)));
        return new DamageSource(holder, caster, caster);
    }

    static DamageSource issSpellDamage(ServerPlayer caster) {
        return spellDamage(caster, "irons_spellbooks:fire_magic");
    }

    static ICastingResource mana(ServerPlayer player) {
        return player.getCapability(PlayerMagicProvider.MAGIC).orElseThrow(IllegalStateException::new).getCastingResource();
    }

    @Test
    void tunedPayloadAppliesItsComponentsOnTaggedSpellDamageAndChargesMana() {
        ServerPlayer caster = TestWorld.newPlayer("homology_caster");
        ServerPlayer target = TestWorld.newPlayer("homology_target");
        ServerPlayer poorTarget = TestWorld.newPlayer("homology_poor_target");
        HomologyState.apply(caster, HomologyFamily.ISS, 400, shadowDrain());
        assertTrue(caster.m_21023_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get()));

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
        ServerPlayer caster = TestWorld.newPlayer("warlock_caster");
        ServerPlayer target = TestWorld.newPlayer("warlock_target");
        HomologyState.apply(caster, HomologyFamily.GOETY, 400, shadowDrain());
        assertTrue(caster.m_21023_(MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get()));

        assertEquals(HomologyFamily.GOETY, HomologyDamageTags.familyFor(spellDamage(caster, "goety:spell")));
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, spellDamage(caster, "goety:spell"), 3.0F));
        assertTrue(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
    }

    @Test
    void aSpellEntitySpawnedRightAfterAnExternalCastCarriesThePayload() {
        ServerPlayer caster = TestWorld.newPlayer("homology_projectile_owner");
        ServerPlayer target = TestWorld.newPlayer("homology_projectile_target");
        HomologyState.apply(caster, HomologyFamily.ISS, 400, shadowDrain());
        HomologyState.beginExternalCast(caster, HomologyFamily.ISS);

        GreenFlameProjectile projectile = new GreenFlameProjectile((ServerLevel) caster.m_9236_(), caster, caster, target, 1.0F);
        caster.m_9236_().m_7967_(projectile);

        assertEquals(HomologyFamily.ISS.id(), projectile.getPersistentData()
                .m_128469_(HomologyState.SOURCE_DATA).m_128461_(HomologyState.FAMILY));
        projectile.m_146870_();
    }
}
