/*
 * Turns the Gnostic orb block's "whimsy" prophecy into a puzzle box proof check. Construction
 * registers the whimsy entry in the shared prophecy table when the feature is enabled. At the head
 * of finalizeProphecy the orb looks for one puzzle box and one answer on nearby pedestals. At the
 * tail it submits the stored answer through PuzzleBoxPlayerData against the server's
 * PuzzleBoxWorldData and reports the outcome, with a per-orb field carrying the answer between the
 * two handlers.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.GnosticOrbBlockEntity;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.mixin.accessor.GnosticOrbBlockEntityAccessor;
import com.belbevan.mia.puzzlebox.PuzzleBoxAccess;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.puzzlebox.PuzzleBoxWorldData;
import com.mna.blocks.tileentities.PedestalTile;
import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GnosticOrbBlockEntity.class, remap = false)
public abstract class GnosticOrbPuzzleBoxMixin {
    @Shadow private String materiaType;
    /**
     * Holds an answer only between the head and tail of one finalizeProphecy call, and both
     * handlers reset it so no stale answer reaches a later prophecy.
     */
    @Unique private ItemStack miaPuzzleBoxAnswer = ItemStack.f_41583_;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void miaRegisterWhimsy(CallbackInfo callback) {
        if (MIACommonConfig.PUZZLE_BOX_ENABLED.get()) {
            // putIfAbsent keeps the first registration, so constructing many orbs adds the entry
            // once.
            GnosticOrbBlockEntityAccessor.mia$getProphecyData().putIfAbsent("whimsy", new Pair<>(3, null));
        }
    }

    @Inject(method = "finalizeProphecy", at = @At("HEAD"), cancellable = true)
    private void miaValidatePuzzleBoxProof(Player player, CallbackInfo callback) {
        if (!"whimsy".equals(this.materiaType)) {
            return;
        }

        // Cleared first so that an answer left over from an earlier call cannot be submitted.
        this.miaPuzzleBoxAnswer = ItemStack.f_41583_;
        // Non-server players cancel the prophecy outright, because solving needs a ServerPlayer
        // and its server's world data.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            callback.cancel();
            return;
        }

        ItemStack answer = this.miaFindProofAnswer();
        if (answer.m_41619_()) {
            serverPlayer.m_213846_(Component.m_237115_("feedback.mia.puzzle_box.invalid_proof"));
            callback.cancel();
            return;
        }

        // Leaving the call uncancelled runs the original finalization before the tail handler
        // submits this answer.
        this.miaPuzzleBoxAnswer = answer.m_255036_(1);
    }

    @Inject(method = "finalizeProphecy", at = @At("TAIL"))
    private void miaResolvePuzzleBoxProof(Player player, CallbackInfo callback) {
        if (!"whimsy".equals(this.materiaType) || this.miaPuzzleBoxAnswer.m_41619_() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        boolean solved = PuzzleBoxPlayerData.solveByAnswer(
                serverPlayer,
                this.miaPuzzleBoxAnswer,
                PuzzleBoxWorldData.get(serverPlayer.f_8924_)
        );
        serverPlayer.m_213846_(Component.m_237115_(solved
                ? "feedback.mia.puzzle_box.solved"
                : "feedback.mia.puzzle_box.incorrect"));
        this.miaPuzzleBoxAnswer = ItemStack.f_41583_;
    }

    @Unique
    private ItemStack miaFindProofAnswer() {
        GnosticOrbBlockEntity self = (GnosticOrbBlockEntity) (Object) this;
        Level level = self.m_58904_();
        if (level == null) {
            return ItemStack.f_41583_;
        }

        ItemStack answer = ItemStack.f_41583_;
        int boxes = 0;
        int answers = 0;
        BlockPos origin = self.m_58899_();
        // Scans the 7 by 7 by 7 cube centred on the orb, 343 positions, and counts pedestals
        // showing a puzzle box apart from pedestals showing anything else.
        for (BlockPos position : BlockPos.m_121940_(origin.m_7918_(-3, -3, -3), origin.m_7918_(3, 3, 3))) {
            BlockEntity blockEntity = level.m_7702_(position);
            if (!(blockEntity instanceof PedestalTile pedestal)) {
                continue;
            }
            ItemStack displayed = pedestal.getDisplayedItem();
            if (displayed.m_41619_()) {
                continue;
            }
            if (PuzzleBoxAccess.isPuzzleBox(displayed)) {
                boxes++;
            } else {
                answers++;
                answer = displayed;
            }
        }
        // A proof needs exactly one box and one answer. For example, two answer pedestals give
        // answers == 2 and the empty result, even though answer holds the last one seen.
        return boxes == 1 && answers == 1 ? answer : ItemStack.f_41583_;
    }
}
