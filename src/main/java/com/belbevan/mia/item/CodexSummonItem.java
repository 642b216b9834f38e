/*
 * Lets a player open a summon-selection menu by using the item, and keeps one chosen summon id in
 * the stack's NBT. On the server, using the item builds a CodexSummonMenu and sends the client the
 * hand, the optional selected id and the player's wisdom value, in a fixed order. The selection is
 * stored as a string under SELECTED_SUMMON_TAG and read back by the menu setup, the network
 * payload and the tooltip. The tooltip resolves the id against SummonEntryRecipe when a level is
 * available. The client gets a custom renderer that is built on first use.
 */
package com.belbevan.mia.item;

import com.belbevan.mia.gui.CodexSummonMenu;
import com.belbevan.mia.item.renderer.CodexSummonItemRenderer;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.util.WisdomUnlocks;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.util.NonNullLazy;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class CodexSummonItem extends Item {
    /**
     * NBT key shared by getSelectedSummon and setSelectedSummon; renaming it would leave
     * selections already saved on stacks unreadable.
     */
    public static final String SELECTED_SUMMON_TAG = "selected_summon";

    public CodexSummonItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The menu opens only for a ServerPlayer on the branch where level.m_5776_() is false,
        // because NetworkHooks.openScreen needs that ServerPlayer to reach its client.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            // The server-side menu is built from the same selection and wisdom values that
            // writeMenuData sends, so both sides start from matching data.
            MenuProvider provider = new SimpleMenuProvider(
                (containerId, playerInventory, menuPlayer) -> new CodexSummonMenu(
                    containerId,
                    playerInventory,
                    hand,
                    CodexSummonItem.getSelectedSummon(stack),
                    WisdomUnlocks.getPlayerWisdom(serverPlayer)
                ),
                Component.m_237115_("gui.mia.codex_summon.title")
            );

            NetworkHooks.openScreen(serverPlayer, provider, buffer ->
                writeMenuData(buffer, hand, stack, serverPlayer)
            );
        }

        // The stack comes back unchanged on every path, and the level flag picks the success
        // variant that is returned.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    private static void writeMenuData(FriendlyByteBuf buffer, InteractionHand hand, ItemStack stack, ServerPlayer player) {
        // Field order is a contract with the reader of this buffer: hand, presence flag, the id
        // only when present, then the wisdom value.
        buffer.m_130068_(hand);
        ResourceLocation selectedSummon = CodexSummonItem.getSelectedSummon(stack);
        // A boolean precedes the id so that a stack with no selection writes nothing more for it;
        // for example, no selection yields hand, false, wisdom.
        buffer.writeBoolean(selectedSummon != null);
        if (selectedSummon != null) {
            buffer.m_130085_(selectedSummon);
        }
        buffer.m_130130_(WisdomUnlocks.getPlayerWisdom(player));
    }

    @Nullable
    public static ResourceLocation getSelectedSummon(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag and a missing key both mean no selection and give null rather than a
        // default id.
        if (tag == null || !tag.m_128441_(SELECTED_SUMMON_TAG)) {
            return null;
        }

        String value = tag.m_128461_(SELECTED_SUMMON_TAG);
        return ResourceLocation.m_135820_(value);
    }

    public static void setSelectedSummon(ItemStack stack, ResourceLocation summonId) {
        // Creates the stack's tag if needed and overwrites any earlier choice; a null summonId
        // throws when toString is called on it.
        stack.m_41784_().m_128359_(SELECTED_SUMMON_TAG, summonId.toString());
    }

    /* ------------------------------- Tooltip --------------------------------- */

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        ResourceLocation selectedSummon = getSelectedSummon(stack);
        if (selectedSummon == null) {
            tooltipComponents.add(Component.m_237115_("tooltip.mia.codex_summon.no_selection"));
            return;
        }

        // Without a level the recipe lookup cannot run, so the raw id is shown in place of an
        // entity name.
        if (level == null) {
            tooltipComponents.add(Component.m_237110_("tooltip.mia.codex_summon.selected_id", selectedSummon.toString()));
            return;
        }

        var entry = SummonEntryRecipe.find(level, selectedSummon);
        // A stored id that no longer matches a summon entry is still shown, marked as invalid,
        // rather than dropped.
        if (entry == null) {
            tooltipComponents.add(Component.m_237110_("tooltip.mia.codex_summon.invalid_selection", selectedSummon.toString()));
        } else {
            tooltipComponents.add(Component.m_237110_("tooltip.mia.codex_summon.selected", entry.getEntityName()));
        }
    }

    /* ---------------------------- Client renderer ---------------------------- */

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Built lazily on the first getCustomRenderer call and reused afterwards, so the
            // Minecraft instance is read only when rendering first needs it.
            private final NonNullLazy<BlockEntityWithoutLevelRenderer> renderer =
                NonNullLazy.of(() ->
                    new CodexSummonItemRenderer(
                        Minecraft.m_91087_().m_167982_(),
                        Minecraft.m_91087_().m_167973_()
                    )
                );

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer.get();
            }
        });
    }
}
