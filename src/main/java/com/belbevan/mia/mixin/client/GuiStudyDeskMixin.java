/*
 * Swaps the study desk's TIER_TOO_LOW tooltip for a message that names the wisdom stone the player
 * still lacks. The wrapper reads the torn journal page in menu slot 0 and takes that page's spell
 * component. It asks SilverThesisClientState for the wisdom that component needs, and builds a
 * translatable message from wisdomStoneDescriptionId only when that wisdom is required and not yet
 * held. Any other reason, item, missing component or met requirement returns the original tooltip.
 */
package com.belbevan.mia.mixin.client;

import com.belbevan.mia.spell.thesis.SilverThesisClientState;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.blocks.tileentities.wizard_lab.StudyDeskTile;
import com.mna.gui.block.GuiStudyDesk;
import com.mna.gui.containers.block.ContainerStudyDesk;
import com.mna.items.sorcery.ItemTornJournalPage;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = GuiStudyDesk.class, priority = 1100)
public abstract class GuiStudyDeskMixin {

    @WrapOperation(
            method = "renderLabels",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/blocks/tileentities/wizard_lab/StudyDeskTile$CantStartReason;tooltip()Lnet/minecraft/network/chat/Component;",
                    remap = false
            )
    )
    private Component mia$dynamicWisdomHint(StudyDeskTile.CantStartReason reason, Operation<Component> original) {
        // Computed first so that every early return below can hand back the unchanged tooltip.
        Component originalTooltip = original.call(reason);
        if (reason != StudyDeskTile.CantStartReason.TIER_TOO_LOW) {
            return originalTooltip;
        }

        // Casting through Object lets the mixin class, which the compiler treats as unrelated to
        // GuiStudyDesk, call the screen's menu accessor and cast the result to the desk container.
        ContainerStudyDesk menu = (ContainerStudyDesk) (Object) ((GuiStudyDesk) (Object) this).m_6262_();
        // Only the stack in slot 0 is inspected; any stack whose item is not a torn journal page
        // fails the instanceof check below.
        ItemStack stack = menu.m_38853_(0).m_7993_();
        if (!(stack.m_41720_() instanceof ItemTornJournalPage page)) {
            return originalTooltip;
        }

        ISpellComponent component = page.getComponent(stack);
        if (component == null) {
            return originalTooltip;
        }

        int wisdom = SilverThesisClientState.requiredWisdom(component.getRegistryName());
        // A negative value is treated as no requirement. For example, requiredWisdom returning 2
        // while hasWisdom(2) is false produces the albedo stone message.
        if (wisdom < 0 || SilverThesisClientState.hasWisdom(wisdom)) {
            return originalTooltip;
        }
        return Component.m_237110_(
                "gui.mia.study_desk.insufficient_wisdom",
                Component.m_237115_(wisdomStoneDescriptionId(wisdom))
        );
    }

    private static String wisdomStoneDescriptionId(int wisdom) {
        // Levels 1 to 4 map onto the four stone keys in order; any other value, such as 0 or 5,
        // falls back to the nigredo key.
        return switch (wisdom) {
            case 1 -> "item.magichem.wisdom_stone_nigredo";
            case 2 -> "item.magichem.wisdom_stone_albedo";
            case 3 -> "item.magichem.wisdom_stone_citrinitas";
            case 4 -> "item.magichem.wisdom_stone_rubedo";
            default -> "item.magichem.wisdom_stone_nigredo";
        };
    }
}
