/*
 * Sends a single player the current shape-to-wisdom map together with that player's wisdom level,
 * in one packet over the mod channel.
 */
package com.belbevan.mia.spell.thesis;

import com.belbevan.mia.network.SilverThesisSyncS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.util.WisdomUnlocks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class SilverThesisSync
{
	private SilverThesisSync()
	{
	}

	public static void send(ServerPlayer player)
	{
		// The map is built fresh on each call, so the packet reflects the latest reload.
		PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new SilverThesisSyncS2CPacket(SilverThesisDefinitions.wisdomMap(),
						WisdomUnlocks.getPlayerWisdom(player)));
	}
}
