/*
 * Holds homology state for players and entities. apply stores a payload under PLAYER_DATA in the
 * player's persistent data: the family id, a component mana cost, the serialized spell and, for
 * cast-potion spells, a brew stack. It also gives the player the family's effect.
 * activePlayerPayload returns the payload only while that effect is present and the family
 * matches. For casts carried by another entity, beginExternalCast saves the payload in a static
 * map keyed by player UUID, attachPendingPayload copies it onto an entity under SOURCE_DATA, and
 * resolvePayload prefers the entity's copy. The map is a plain HashMap shared by every caller.
 */
package com.belbevan.mia.homology;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.belbevan.mia.spell.SpellManaCosts;
import com.mna.api.spells.base.ISpellDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class HomologyState {
    public static final String PLAYER_DATA = "mia_homology";
    public static final String SOURCE_DATA = "mia_homology_source";
    public static final String FAMILY = "family";
    public static final String MANA_COST = "mana_cost";
    public static final String SPELL = "spell";

    /**
     * An entry stored at time 100 survives pruning through 105 and is removed at 106, since
     * removal needs a gap greater than 5.
     */
    private static final long PENDING_CAST_TTL_TICKS = 5;
    private static final Map<UUID, PendingCast> PENDING_CASTS = new HashMap<>();

    private HomologyState() {
    }

    public static void apply(Player player, HomologyFamily family, int durationTicks, ISpellDefinition spell) {
        CompoundTag serializedSpell = new CompoundTag();
        // The spell is serialized before any player state is cleared.
        spell.writeToNBT(serializedSpell);

        // Both families' effects and the old payload are cleared first, so a player carries at
        // most one homology at a time.
        clearLoadedEffects(player);
        player.getPersistentData().m_128473_(PLAYER_DATA);
        player.m_7292_(new MobEffectInstance(effectFor(family), durationTicks, 0, false, true, true));

        CompoundTag payload = new CompoundTag();
        payload.m_128359_(FAMILY, family.id());
        payload.m_128350_(MANA_COST, SpellManaCosts.componentManaCost(spell));
        payload.m_128365_(SPELL, serializedSpell);
        // The brew key is written only for spells that contain CAST_POTION, and only when the
        // tracked reagent passes the m_41619_ check as false.
        if (spell.containsPart(SpellRegistry.CAST_POTION)) {
            ItemStack brew = CastPotionReagentTracker.getReagent(player);
            if (!brew.m_41619_()) {
                payload.m_128365_("brew", brew.m_41739_(new CompoundTag()));
            }
        }
        player.getPersistentData().m_128365_(PLAYER_DATA, payload);
    }

    public static void beginExternalCast(Player player, HomologyFamily family) {
        if (player.m_9236_().m_5776_()) return;
        CompoundTag payload = activePlayerPayload(player, family);
        // Returns here without recording anything unless the player has this family's effect and a
        // matching payload.
        if (payload == null) return;

        long now = player.m_9236_().m_46467_();
        prunePendingCasts(now);
        PENDING_CASTS.put(player.m_20148_(), new PendingCast(payload.m_6426_(), now));
    }

    public static void attachPendingPayload(Player player, Entity entity) {
        if (player.m_9236_().m_5776_()) return;
        long now = player.m_9236_().m_46467_();
        prunePendingCasts(now);
        PendingCast pending = PENDING_CASTS.get(player.m_20148_());
        if (pending == null) return;
        // The entry is read, not removed, so every entity attached within the 5-tick window gets
        // the same payload.
        entity.getPersistentData().m_128365_(SOURCE_DATA, pending.payload().m_6426_());
    }

    @Nullable
    public static CompoundTag resolvePayload(Player player, @Nullable Entity directEntity, HomologyFamily family) {
        if (directEntity != null) {
            CompoundTag sourcePayload = directEntity.getPersistentData().m_128469_(SOURCE_DATA);
            // A matching entity payload wins even when the player no longer has the effect.
            // Otherwise it falls back to the player's payload, which requires the effect.
            if (isFamily(sourcePayload, family)) return sourcePayload;
        }
        return activePlayerPayload(player, family);
    }

    public static void clearPayloadIfNoLoadedEffect(Player player) {
        // The payload is removed only when neither homology effect remains.
        if (!player.m_21023_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get())
                && !player.m_21023_(MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get())) {
            player.getPersistentData().m_128473_(PLAYER_DATA);
        }
    }

    public static MobEffect effectFor(HomologyFamily family) {
        return switch (family) {
            case ISS -> MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get();
            case GOETY -> MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get();
        };
    }

    private static void clearLoadedEffects(Player player) {
        if (player.m_21023_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get())) {
            player.m_21195_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get());
        }
        if (player.m_21023_(MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get())) {
            player.m_21195_(MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get());
        }
    }

    @Nullable
    private static CompoundTag activePlayerPayload(Player player, HomologyFamily family) {
        if (!player.m_21023_(effectFor(family))) return null;
        CompoundTag payload = player.getPersistentData().m_128469_(PLAYER_DATA);
        return isFamily(payload, family) ? payload.m_6426_() : null;
    }

    @Nullable
    public static CompoundTag playerPayload(Player player, HomologyFamily family) {
        return activePlayerPayload(player, family);
    }

    private static boolean isFamily(CompoundTag payload, HomologyFamily family) {
        // A payload matches only when it is non-m_128456_, its family string equals the id, and it
        // has a SPELL key.
        return !payload.m_128456_()
                && payload.m_128461_(FAMILY).equals(family.id())
                && payload.m_128441_(SPELL);
    }

    private static void prunePendingCasts(long now) {
        // Runs only inside beginExternalCast and attachPendingPayload, so stale entries remain
        // until one of those is called.
        PENDING_CASTS.entrySet().removeIf(entry -> now - entry.getValue().gameTime() > PENDING_CAST_TTL_TICKS);
    }

    private record PendingCast(CompoundTag payload, long gameTime) {
    }
}
