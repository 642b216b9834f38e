/*
 * Tracks one crimson-sky conversion session per player UUID on the server and keeps that player's
 * client informed through CrimsonSkyStateS2CPacket. checkStart gates a use, start records the moon
 * frame and sends the start packet, tick re-validates the session each use tick, and complete or
 * cancel remove it and send the matching stop packet. Forge events also clear sessions; logout,
 * server stop and the timeout do so without any packet.
 */
package com.belbevan.mia.item;

import com.belbevan.mia.network.CrimsonSkyStateS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.spell.fey.WaterMirrorService;
import com.belbevan.mia.util.MoonGeometry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GobletConversionService
{
    /**
     * Outcome of checkStart: INVALID for a wrong dimension, a moon with non-positive f_82480_ or
     * poor aim; OBSCURED when WaterMirrorService.hasAny is true or the moon ray is blocked.
     */
    public enum StartCheck
    {
        VALID, INVALID, OBSCURED
    }

    /**
     * Outcome of tick: CANCEL_OBSCURED for a water mirror or a blocked ray, CANCEL_SILENT for
     * every other stop; both have already removed the session.
     */
    public enum TickResult
    {
        CONTINUE, CANCEL_SILENT, CANCEL_OBSCURED
    }

    /**
     * The start cone (cos 15°, about 0.966) is tighter than the sustain cone (cos 25°, about
     * 0.906), so a started session tolerates some drift.
     */
    private static final double START_AIM_COSINE = Math.cos(Math.toRadians(15.0));
    private static final double SUSTAIN_AIM_COSINE = Math.cos(Math.toRadians(25.0));
    private static final int AIM_GRACE_TICKS = 6;
    /**
     * Keyed by player UUID and touched by both the item's use path and the server-tick cleanup.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private GobletConversionService()
    {
    }

    public static StartCheck checkStart(ServerPlayer player)
    {
        if (player.m_9236_().m_46472_() != Level.f_46428_)
        {
            return StartCheck.INVALID;
        }
        if (WaterMirrorService.hasAny(player.m_9236_()))
        {
            return StartCheck.OBSCURED;
        }

        // Frame at partial tick 0; the moon direction's f_82480_ must be positive and the m_82526_
        // value against the normalized look vector must reach START_AIM_COSINE.
        MoonGeometry.Frame moon = MoonGeometry.frame(player.m_9236_(), 0.0F);
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        if (moon.direction().f_82480_ <= 0.0 || look.m_82526_(moon.direction()) < START_AIM_COSINE)
        {
            return StartCheck.INVALID;
        }
        // Only a correct aim reaches the ray test, so a blocked ray yields OBSCURED rather than
        // INVALID.
        return hasClearMoonRay(player, moon.direction()) ? StartCheck.VALID : StartCheck.OBSCURED;
    }

    public static void start(ServerPlayer player, InteractionHand hand, ItemStack stack)
    {
        // Cancelling first ends any earlier session with its own stop packet before the new one
        // replaces it in the map.
        cancel(player);
        MoonGeometry.Frame moon = MoonGeometry.frame(player.m_9236_(), 0.0F);
        UUID sessionId = UUID.randomUUID();
        long startGameTime = player.m_9236_().m_46467_();
        long seed = player.m_217043_().m_188505_();
        Session session = new Session(sessionId, hand, stack,
                player.m_9236_().m_46472_().m_135782_(), startGameTime, moon);
        SESSIONS.put(player.m_20148_(), session);
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                CrimsonSkyStateS2CPacket.start(sessionId, session.dimension, startGameTime,
                        seed, moon.direction().f_82479_, moon.direction().f_82480_, moon.direction().f_82481_,
                        moon.right().f_82479_, moon.right().f_82480_, moon.right().f_82481_, moon.up().f_82479_,
                        moon.up().f_82480_, moon.up().f_82481_));
    }

    /**
     * Called once per use tick by the goblet; every non-CONTINUE result has already removed the
     * session and sent a stop packet if one existed.
     */
    public static TickResult tick(ServerPlayer player, ItemStack stack)
    {
        Session session = SESSIONS.get(player.m_20148_());
        // The session binds to the exact ItemStack instance (reference compare), the hand from
        // m_7655_ and the start dimension; any change ends it silently.
        if (session == null || session.stack != stack || player.m_7655_() != session.hand ||
                !player.m_9236_().m_46472_().m_135782_().equals(session.dimension))
        {
            cancel(player);
            return TickResult.CANCEL_SILENT;
        }
        if (WaterMirrorService.hasAny(player.m_9236_()))
        {
            cancel(player);
            return TickResult.CANCEL_OBSCURED;
        }

        // The current moon is used only for this sign check; the ray and aim tests below use the
        // direction captured at start.
        MoonGeometry.Frame currentMoon = MoonGeometry.frame(player.m_9236_(), 0.0F);
        if (currentMoon.direction().f_82480_ <= 0.0)
        {
            cancel(player);
            return TickResult.CANCEL_SILENT;
        }
        if (!hasClearMoonRay(player, session.moon.direction()))
        {
            cancel(player);
            return TickResult.CANCEL_OBSCURED;
        }

        double aim = player.m_20252_(1.0F).m_82541_().m_82526_(session.moon.direction());
        if (aim < SUSTAIN_AIM_COSINE)
        {
            // Five off-aim ticks followed by one on-aim tick reset the count to zero, while six in
            // a row cancel.
            session.outsideAimTicks++;
            if (session.outsideAimTicks >= AIM_GRACE_TICKS)
            {
                cancel(player);
                return TickResult.CANCEL_SILENT;
            }
        }
        else
        {
            session.outsideAimTicks = 0;
        }
        return TickResult.CONTINUE;
    }

    public static void complete(ServerPlayer player)
    {
        // Removing first makes a repeated complete or cancel a no-op, so at most one stop packet
        // goes out per session.
        Session session = SESSIONS.remove(player.m_20148_());
        if (session == null)
        {
            return;
        }
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                CrimsonSkyStateS2CPacket.stop(session.sessionId, CrimsonSkyStateS2CPacket.Stage.COMPLETE));
    }

    public static void cancel(ServerPlayer player)
    {
        Session session = SESSIONS.remove(player.m_20148_());
        if (session == null)
        {
            return;
        }
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                CrimsonSkyStateS2CPacket.stop(session.sessionId, CrimsonSkyStateS2CPacket.Stage.CANCEL));
    }

    /**
     * Samples the line from m_146892_ along the normalized direction every 0.25 blocks up to 384,
     * which is 1537 points.
     */
    private static boolean hasClearMoonRay(ServerPlayer player, Vec3 direction)
    {
        Vec3 start = player.m_146892_();
        Level level = player.m_9236_();
        direction = direction.m_82541_();
        for (double distance = 0.0; distance <= 384.0; distance += 0.25)
        {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            // Leaving the height range between m_141937_ and m_151558_ counts as a clear ray.
            if (point.f_82480_ > level.m_151558_() || point.f_82480_ < level.m_141937_())
            {
                return true;
            }
            BlockPos pos = BlockPos.m_274446_(point);
            BlockState state = level.m_8055_(pos);
            // Any block failing m_60795_ stops the ray unless isAllowedSkyBlock accepts it;
            // reaching 384 without one also counts as clear.
            if (!state.m_60795_() && !isAllowedSkyBlock(state.m_60734_()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides by registry namespace and path; unregistered blocks and every other namespace are
     * rejected.
     */
    private static boolean isAllowedSkyBlock(Block block)
    {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        if (id == null)
        {
            return false;
        }
        String path = id.m_135815_();
        if (id.m_135827_().equals("minecraft"))
        {
            // && binds tighter than ||, so the pane-name test applies only to IronBarsBlock, while
            // any AbstractGlassBlock or StainedGlassPaneBlock passes outright.
            return block instanceof AbstractGlassBlock || block instanceof StainedGlassPaneBlock ||
                    block instanceof IronBarsBlock && (path.endsWith("_glass_pane") ||
                            path.equals("glass_pane"));
        }
        if (id.m_135827_().equals("mna"))
        {
            return path.contains("runic_glass");
        }
        if (id.m_135827_().equals("magichem"))
        {
            return path.startsWith("alchemically_treated_glass");
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }
        // Drops entries whose player m_11259_ no longer finds, and those older than
        // CONVERSION_TICKS plus 20: a session started at game time 1000 goes once time exceeds
        // 1080. No stop packet is sent.
        SESSIONS.entrySet().removeIf(entry ->
        {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null)
            {
                return true;
            }
            Session session = entry.getValue();
            return player.m_9236_().m_46467_() > session.startTick + GobletItem.CONVERSION_TICKS + 20L;
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        SESSIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            cancel(player);
        }
    }

    /**
     * A ServerPlayer clone is cancelled with a stop packet under its own UUID; otherwise only the
     * original's entry is removed, silently.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            cancel(player);
        }
        else
        {
            SESSIONS.remove(event.getOriginal().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event)
    {
        SESSIONS.clear();
    }

    private static final class Session
    {
        private final UUID sessionId;
        private final InteractionHand hand;
        private final ItemStack stack;
        private final ResourceLocation dimension;
        private final long startTick;
        private final MoonGeometry.Frame moon;
        private int outsideAimTicks;

        private Session(UUID sessionId, InteractionHand hand, ItemStack stack,
                        ResourceLocation dimension, long startTick, MoonGeometry.Frame moon)
        {
            this.sessionId = sessionId;
            this.hand = hand;
            this.stack = stack;
            this.dimension = dimension;
            this.startTick = startTick;
            this.moon = moon;
        }
    }
}
