/*
 * Checks the puzzle box's player-event handlers in two areas. A Clone event must move relics and
 * runtime NBT from the old player to the new, and an astro blade relic must raise spell damage and
 * lower f_19802_ on spell hits. wearingBoxWithAstroBlade builds the shared starting state: a box
 * in the first charm slot through Curios, and the astro blade in relic slot 0. Spell hits are made
 * by posting LivingAttackEvent inside SpellDamageContext.run, and the last test wraps them in
 * SupplementalDamageContext.run to switch the bonus off.
 */
package com.belbevan.mia.puzzlebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.combat.SupplementalDamageContext;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.flesh.SpellDamageContext;
import com.mna.items.ItemInit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Puzzle box: data kept on clone, and the astro blade relic power. */
class PuzzleBoxEventsTest {

    static ServerPlayer wearingBoxWithAstroBlade(String name) {
        ServerPlayer player = TestWorld.newPlayer(name);
        // ifPresent does nothing when the player has no Curios inventory or no charm handler; in
        // that case the box is not worn and the relic checks below would fail.
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getStacksHandler("charm")
                .ifPresent(handler -> handler.getStacks().setStackInSlot(0, new ItemStack(PuzzleBoxAccess.puzzleBoxItem()))));
        PuzzleBoxPlayerData.setRelic(player, 0, new ItemStack(ItemInit.ASTRO_BLADE.get()));
        return player;
    }

    @Test
    void relicsAndRuntimeStateSurviveAClone() {
        ServerPlayer original = wearingBoxWithAstroBlade("puzzle_original");
        ServerPlayer clone = TestWorld.newPlayer("puzzle_clone");
        PuzzleBoxRuntimeData.get(original);
        CompoundTag runtime = new CompoundTag();
        runtime.m_128405_("TailwindStacks", 2);
        PuzzleBoxRuntimeData.put(original, runtime);

        // The third Clone argument is Forge's wasDeath flag, so the copy is tested on the death
        // path.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, original, true));

        assertTrue(PuzzleBoxPlayerData.containsRelic(clone, PuzzleBoxRelics.ASTRO_BLADE));
        // The value 2 written to TailwindStacks on the original must reappear on the clone.
        assertEquals(2, PuzzleBoxRuntimeData.get(clone).m_128451_("TailwindStacks"));
    }

    @Test
    void astroBladeAddsSpellDamageAndCutsSpellHitInvulnerability() {
        ServerPlayer caster = wearingBoxWithAstroBlade("astro_caster");
        ServerPlayer target = TestWorld.newPlayer("astro_target");

        // An END-phase player tick applies the relic to the attribute, so the multiplier becomes
        // 1.0 plus the configured astro bonus (for example 1.25 for a bonus of 0.25), checked to
        // within 1.0E-6.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, caster));
        assertEquals(1.0D + MIACommonConfig.PUZZLE_BOX_ASTRO_SPELL_DAMAGE.get(),
                caster.m_21133_(MIAAttributes.spellDamageMultiplier()), 1.0E-6);

        // With f_19802_ at 20, a configured reduction of, say, 5 leaves 15 after the hit, which is
        // what the assertion below computes.
        target.f_19802_ = 20;
        SpellDamageContext.run(caster, () -> MinecraftForge.EVENT_BUS.post(
                new LivingAttackEvent(target, caster.m_269291_().m_269075_(caster), 4.0F)));
        assertEquals(20 - MIACommonConfig.PUZZLE_BOX_ASTRO_IFRAME_REDUCTION.get(), target.f_19802_);
    }

    @Test
    void supplementalHitsGetNoRelicBonusEvenAfterANestedSupplementalHitEnds() {
        ServerPlayer caster = wearingBoxWithAstroBlade("astro_supplemental");
        ServerPlayer target = TestWorld.newPlayer("astro_supplemental_target");
        target.f_19802_ = 20;

        // The inner SupplementalDamageContext.run ends before the attack is posted, so suppression
        // must last until the outer run ends; f_19802_ staying at 20 shows that the inner exit did
        // not clear it.
        SpellDamageContext.run(caster, () -> SupplementalDamageContext.run(() -> {
            SupplementalDamageContext.run(() -> { });
            MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, caster.m_269291_().m_269075_(caster), 4.0F));
        }));
        assertEquals(20, target.f_19802_);
        // Once the outer supplemental hit is over, bonuses apply again.
        SpellDamageContext.run(caster, () -> MinecraftForge.EVENT_BUS.post(
                new LivingAttackEvent(target, caster.m_269291_().m_269075_(caster), 4.0F)));
        assertEquals(20 - MIACommonConfig.PUZZLE_BOX_ASTRO_IFRAME_REDUCTION.get(), target.f_19802_);
    }
}
