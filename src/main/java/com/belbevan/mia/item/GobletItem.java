/*
 * Implements a goblet that keeps crimson droplets and blood in its stack NBT. With droplets and no
 * blood, a use starts a GobletConversionService session that m_5929_ revalidates each tick and, at
 * the end, turns droplets into blood; with blood, the use drinks it into CrimsonBloodService
 * through m_5922_. With the modifier pressed and no blood, the server opens GobletMenu for the
 * hand in use.
 */
package com.belbevan.mia.item;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.gui.GobletMenu;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class GobletItem extends Item
{
    public static final String BLOOD_TAG = "mia_crimson_blood";
    public static final String DROPLET_TAG = "mia_crimson_droplet";
    /**
     * Both the getter and setter clamp droplet counts to 0..16.
     */
    private static final int MAX_DROPLETS = 16;
    /**
     * Also read by GobletConversionService to time out stale sessions after 60 + 20 ticks.
     */
    public static final int CONVERSION_TICKS = 60;
    private static final int DRINK_TICKS = 32;

    public GobletItem(Properties properties)
    {
        super(properties);
    }

    public static int getBlood(ItemStack stack)
    {
        return stack.m_41784_().m_128451_(BLOOD_TAG);
    }

    /**
     * Zero or negative removes the tag, so an empty goblet carries no blood key at all.
     */
    public static void setBlood(ItemStack stack, int amount)
    {
        if (amount <= 0)
        {
            stack.m_41749_(BLOOD_TAG);
        }
        else
        {
            stack.m_41784_().m_128405_(BLOOD_TAG, amount);
        }
    }

    public static boolean hasDroplet(ItemStack stack)
    {
        return getDropletCount(stack) > 0;
    }

    public static void setDroplet(ItemStack stack, boolean present)
    {
        setDropletCount(stack, present ? 1 : 0);
    }

    /**
     * Reads the droplet count as an int tag; a tag stored as a boolean counts
     * as a single droplet when set.
     */
    public static int getDropletCount(ItemStack stack)
    {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(DROPLET_TAG))
        {
            return 0;
        }
        // A tag passing the m_128425_ type-3 check is read as an int; any other type falls back to
        // the boolean reading. Clamping then maps 20 to 16 and -2 to 0.
        int raw = tag.m_128425_(DROPLET_TAG, 3)
                ? tag.m_128451_(DROPLET_TAG)
                : (tag.m_128471_(DROPLET_TAG) ? 1 : 0);
        return Math.max(0, Math.min(MAX_DROPLETS, raw));
    }

    public static void setDropletCount(ItemStack stack, int count)
    {
        // Clamps before storing, so setDropletCount(stack, 40) stores 16 and zero removes the tag.
        count = Math.max(0, Math.min(MAX_DROPLETS, count));
        if (count == 0)
        {
            stack.m_41749_(DROPLET_TAG);
        }
        else
        {
            stack.m_41784_().m_128405_(DROPLET_TAG, count);
        }
    }

    private static boolean modifierPressed(Player player)
    {
        IPlayerMagic magic = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        return magic != null && magic.isModifierPressed();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.m_21120_(hand);
        // The modifier path never drinks: a goblet with blood just succeeds, otherwise the server
        // opens GobletMenu and writes the hand into the buffer for the client.
        if (modifierPressed(player))
        {
            if (getBlood(stack) > 0)
            {
                return InteractionResultHolder.m_19092_(stack, level.m_5776_());
            }
            if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer)
            {
                NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                                (id, inventory, owner) -> GobletMenu.server(id, inventory, hand),
                                Component.m_237115_("item.mia.goblet")),
                        buffer -> buffer.m_130068_(hand));
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        if (getBlood(stack) > 0)
        {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        // Only the server runs checkStart and creates the session; the client goes straight to
        // m_6672_. A failed check returns m_19100_ and shows the obscured message only for
        // OBSCURED.
        if (hasDroplet(stack))
        {
            if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer)
            {
                GobletConversionService.StartCheck check = GobletConversionService.checkStart(serverPlayer);
                if (check != GobletConversionService.StartCheck.VALID)
                {
                    if (check == GobletConversionService.StartCheck.OBSCURED)
                    {
                        displayObscuredMoon(serverPlayer);
                    }
                    return InteractionResultHolder.m_19100_(stack);
                }
                GobletConversionService.start(serverPlayer, hand, stack);
            }
            player.m_6672_(hand);
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Use duration picks the mode: 32 ticks to drink blood, 60 to convert droplets, which the
     * remainingUseDuration <= 1 check in m_5929_ counts down against.
     */
    @Override
    public int m_8105_(ItemStack stack)
    {
        return getBlood(stack) > 0 ? DRINK_TICKS : CONVERSION_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack)
    {
        return getBlood(stack) > 0 ? UseAnim.DRINK : UseAnim.BOW;
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration)
    {
        if (level.m_5776_() || !(entity instanceof ServerPlayer player))
        {
            return;
        }
        // A goblet with blood is being drunk, which needs no per-tick check.
        if (getBlood(stack) > 0)
        {
            return;
        }
        GobletConversionService.TickResult result =
                GobletConversionService.tick(player, stack);
        // Losing the droplets mid-use also stops the use; cancel here is a no-op when tick already
        // removed the session.
        if (!hasDroplet(stack) || result != GobletConversionService.TickResult.CONTINUE)
        {
            if (result == GobletConversionService.TickResult.CANCEL_OBSCURED)
            {
                displayObscuredMoon(player);
            }
            GobletConversionService.cancel(player);
            player.m_5810_();
            return;
        }
        if (remainingUseDuration <= 1)
        {
            // Conversion gives 250 blood per droplet: 3 droplets give 750, the 16-droplet cap
            // gives 4000. Blood is written before complete sends the COMPLETE packet.
            int droplets = getDropletCount(stack);
            setDropletCount(stack, 0);
            setBlood(stack, droplets * 250);
            awardCrimsonSky(player);
            GobletConversionService.complete(player);
            player.m_5810_();
        }
    }

    /**
     * Releasing early cancels the server session and sends the stop packet.
     */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft)
    {
        if (!level.m_5776_() && entity instanceof ServerPlayer player)
        {
            GobletConversionService.cancel(player);
        }
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity)
    {
        if (!level.m_5776_() && entity instanceof ServerPlayer player && getBlood(stack) > 0)
        {
            int blood = getBlood(stack);
            // Only the amount CrimsonBloodService.addAvailable reports as added leaves the goblet:
            // 750 with 500 added leaves 250, and 0 added leaves it untouched.
            int added = CrimsonBloodService.addAvailable(player, blood);
            if (added > 0)
            {
                setBlood(stack, blood - added);
            }
        }
        return stack;
    }

    /**
     * Grants the crimson_blood criterion of the crimson_sky advancement when the server's
     * advancement list has it; otherwise nothing happens.
     */
    private static void awardCrimsonSky(ServerPlayer player)
    {
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(MnAIntegratedAdventures.id("crimson_sky"));
        if (advancement != null)
        {
            player.m_8960_().m_135988_(advancement, "crimson_blood");
        }
    }

    private static void displayObscuredMoon(ServerPlayer player)
    {
        player.m_5661_(
                Component.m_237115_("message.mia.obscured_moon"), true);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag)
    {
        // Shows the stored blood in red, or, when empty, an aqua hint naming the modifier key.
        int blood = getBlood(stack);
        if (blood > 0)
        {
            tooltip.add(Component.m_237110_("tooltip.mia.goblet.contains-blood", blood)
                    .m_130940_(ChatFormatting.RED));
        }
        else
        {
            tooltip.add(Component.m_237110_("tooltip.mia.goblet.open-with",
                            Component.m_237117_("key.gui-key-modifier"))
                    .m_130940_(ChatFormatting.AQUA));
        }
    }
}
