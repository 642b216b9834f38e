/*
 * Adds a wisdom requirement to the study desk's start check for torn journal pages whose component
 * has a silver thesis entry. After the native reason is computed, the page in slot 0 is resolved
 * to its spell component, the required wisdom is looked up and the player's wisdom is tested. A
 * player who lacks that wisdom gets the tier-too-low reason.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.thesis.SilverThesisClientState;
import com.belbevan.mia.spell.thesis.SilverThesisDefinitions;
import com.belbevan.mia.util.WisdomUnlocks;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.blocks.tileentities.wizard_lab.StudyDeskTile;
import com.mna.items.sorcery.ItemTornJournalPage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StudyDeskTile.class, remap = false)
public abstract class StudyDeskTileMixin {

    @Inject(method = "getCantStartReason", at = @At("RETURN"), cancellable = true)
    private void mia$addManagedSilverWisdomGate(Player player,
                                                CallbackInfoReturnable<StudyDeskTile.CantStartReason> cir) {
        StudyDeskTile tile = (StudyDeskTile) (Object) this;
        ItemStack stack = tile.m_8020_(0);
        if (!(stack.m_41720_() instanceof ItemTornJournalPage page)) {
            return;
        }

        ISpellComponent component = page.getComponent(stack);
        if (component == null) {
            return;
        }

        ResourceLocation componentId = component.getRegistryName();
        // The level check chooses the lookup, SilverThesisClientState on one branch and
        // SilverThesisDefinitions on the other, so both sides can compute the same gate.
        int requiredWisdom = player.m_9236_().m_5776_()
                ? SilverThesisClientState.requiredWisdom(componentId)
                : SilverThesisDefinitions.requiredWisdom(componentId);
        // A negative requirement means the component has no wisdom gate, so the native reason
        // stands.
        if (requiredWisdom < 0) {
            return;
        }

        // Server players are checked through WisdomUnlocks, and any other player through
        // SilverThesisClientState.
        boolean hasWisdom = player instanceof ServerPlayer serverPlayer
                ? WisdomUnlocks.hasWisdom(serverPlayer, requiredWisdom)
                : SilverThesisClientState.hasWisdom(requiredWisdom);

        StudyDeskTile.CantStartReason nativeReason = cir.getReturnValue();
        // Only NONE or TIER_TOO_LOW is overridden, so any other native reason is kept and takes
        // priority over the wisdom gate.
        if (!hasWisdom &&
                (nativeReason == StudyDeskTile.CantStartReason.NONE ||
                        nativeReason == StudyDeskTile.CantStartReason.TIER_TOO_LOW)) {
            cir.setReturnValue(StudyDeskTile.CantStartReason.TIER_TOO_LOW);
        }
    }
}
