/*
 * Sets up the mod's single Forge network channel and binds each message class to a numeric id, its
 * encoder, decoder, handler and allowed direction. A caller runs register once during setup. Each
 * registerMessage call takes the current value of the shared counter packetId and then increments
 * it, so ids come purely from call order. Both sides must run the same sequence, because the id
 * written on the wire is what the receiver uses to pick the decoder.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.network.AlchemistProfileStateS2CPacket;
import com.belbevan.mia.network.BeastDriveCameraMistS2CPacket;
import com.belbevan.mia.network.BeastDriveStateS2CPacket;
import com.belbevan.mia.network.BladeMillStateS2CPacket;
import com.belbevan.mia.network.CourtCellsS2CPacket;
import com.belbevan.mia.network.CrimsonBloodStateS2CPacket;
import com.belbevan.mia.network.CrimsonSkyStateS2CPacket;
import com.belbevan.mia.network.CurseMarkerStateS2CPacket;
import com.belbevan.mia.network.DistantSeaOfFrostStateS2CPacket;
import com.belbevan.mia.network.ElementalBeamS2CPacket;
import com.belbevan.mia.network.ElementalBeamSoundS2CPacket;
import com.belbevan.mia.network.ElementalLightningS2CPacket;
import com.belbevan.mia.network.FirmamentLinkageCloseC2SPacket;
import com.belbevan.mia.network.FirmamentLinkageStateS2CPacket;
import com.belbevan.mia.network.GemstoneDefinitionsSyncS2CPacket;
import com.belbevan.mia.network.OpenPuzzleBoxC2SPacket;
import com.belbevan.mia.network.PocketWatchStateS2CPacket;
import com.belbevan.mia.network.PrivateSpellCooldownS2CPacket;
import com.belbevan.mia.network.PuzzleBoxDataSyncS2CPacket;
import com.belbevan.mia.network.SelectSummonC2SPacket;
import com.belbevan.mia.network.SilverThesisSyncS2CPacket;
import com.belbevan.mia.network.StarOfCalvariaStateS2CPacket;
import com.belbevan.mia.network.StormStateS2CPacket;
import com.belbevan.mia.network.SymphonyBurstS2CPacket;
import com.belbevan.mia.network.SymphonyStateS2CPacket;
import com.belbevan.mia.network.WaterMirrorLancesS2CPacket;
import com.belbevan.mia.network.WaterMirrorStateS2CPacket;

import java.util.Optional;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A static holder only: the private constructor blocks instances, and all state lives in CHANNEL
 * and packetId.
 */
public final class PacketRegistry {
    /**
     * Version string exchanged when a connection is made. Both acceptance predicates compare
     * against it with equals, so a peer reporting any other string, including a different number,
     * is refused for this channel. Ids shifted by reordering registrations are not detected unless
     * this string differs too.
     */
    private static final String PROTOCOL = "18";
    /**
     * Channel named by MnAIntegratedAdventures.id("main"). The first lambda supplies the local
     * version, and the last two test the version reported by the other side, each accepting only
     * an exact match with PROTOCOL.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            MnAIntegratedAdventures.id("main"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version)
    );

    /**
     * Next id to hand out. It starts at 0 by Java default and only grows. After register finishes
     * it holds 27, one past the last id of 26. It is never reset, so the ids stay as listed only
     * if register runs exactly once.
     */
    private static int packetId;

    private PacketRegistry() {
    }

    /**
     * Must run before any message is sent or received on CHANNEL, since an unregistered id cannot
     * be decoded. Each entry names the class, method references for writing to and reading from
     * the buffer, a handler invoked on receipt, and an Optional direction so the message is only
     * accepted travelling that way.
     */
    public static void register() {
        // Takes id 0. It is server-bound, so its handler runs on the server when a client sends
        // it.
        CHANNEL.registerMessage(packetId++, OpenPuzzleBoxC2SPacket.class,
                OpenPuzzleBoxC2SPacket::encode, OpenPuzzleBoxC2SPacket::decode,
                OpenPuzzleBoxC2SPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Takes id 1, the second of the two server-bound messages at the head of the list.
        CHANNEL.registerMessage(packetId++, SelectSummonC2SPacket.class,
                SelectSummonC2SPacket::encode, SelectSummonC2SPacket::decode,
                SelectSummonC2SPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Takes id 2, the first client-bound message; its handler runs on the receiving client.
        CHANNEL.registerMessage(packetId++, SilverThesisSyncS2CPacket.class,
                SilverThesisSyncS2CPacket::encode, SilverThesisSyncS2CPacket::decode,
                SilverThesisSyncS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, StormStateS2CPacket.class,
                StormStateS2CPacket::encode, StormStateS2CPacket::decode,
                StormStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, DistantSeaOfFrostStateS2CPacket.class,
                DistantSeaOfFrostStateS2CPacket::encode, DistantSeaOfFrostStateS2CPacket::decode,
                DistantSeaOfFrostStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, BladeMillStateS2CPacket.class,
                BladeMillStateS2CPacket::encode, BladeMillStateS2CPacket::decode,
                BladeMillStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, FirmamentLinkageStateS2CPacket.class,
                FirmamentLinkageStateS2CPacket::encode, FirmamentLinkageStateS2CPacket::decode,
                FirmamentLinkageStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // This server-bound message sits between client-bound ones and takes id 7 from its
        // position. Moving it shifts the id of every message after it.
        CHANNEL.registerMessage(packetId++, FirmamentLinkageCloseC2SPacket.class,
                FirmamentLinkageCloseC2SPacket::encode, FirmamentLinkageCloseC2SPacket::decode,
                FirmamentLinkageCloseC2SPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Takes id 8, one past the server-bound message above it. Every later id is counted the
        // same way, so ElementalLightningS2CPacket lands at 26.
        CHANNEL.registerMessage(packetId++, PrivateSpellCooldownS2CPacket.class,
                PrivateSpellCooldownS2CPacket::encode, PrivateSpellCooldownS2CPacket::decode,
                PrivateSpellCooldownS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, GemstoneDefinitionsSyncS2CPacket.class,
                GemstoneDefinitionsSyncS2CPacket::encode, GemstoneDefinitionsSyncS2CPacket::decode,
                GemstoneDefinitionsSyncS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, PuzzleBoxDataSyncS2CPacket.class,
                PuzzleBoxDataSyncS2CPacket::encode, PuzzleBoxDataSyncS2CPacket::decode,
                PuzzleBoxDataSyncS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, WaterMirrorStateS2CPacket.class,
                WaterMirrorStateS2CPacket::encode, WaterMirrorStateS2CPacket::decode,
                WaterMirrorStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, WaterMirrorLancesS2CPacket.class,
                WaterMirrorLancesS2CPacket::encode, WaterMirrorLancesS2CPacket::decode,
                WaterMirrorLancesS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, CourtCellsS2CPacket.class,
                CourtCellsS2CPacket::encode, CourtCellsS2CPacket::decode,
                CourtCellsS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, SymphonyStateS2CPacket.class,
                SymphonyStateS2CPacket::encode, SymphonyStateS2CPacket::decode,
                SymphonyStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, SymphonyBurstS2CPacket.class,
                SymphonyBurstS2CPacket::encode, SymphonyBurstS2CPacket::decode,
                SymphonyBurstS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, BeastDriveStateS2CPacket.class,
                BeastDriveStateS2CPacket::encode, BeastDriveStateS2CPacket::decode,
                BeastDriveStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, BeastDriveCameraMistS2CPacket.class,
                BeastDriveCameraMistS2CPacket::encode, BeastDriveCameraMistS2CPacket::decode,
                BeastDriveCameraMistS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, CurseMarkerStateS2CPacket.class,
                CurseMarkerStateS2CPacket::encode, CurseMarkerStateS2CPacket::decode,
                CurseMarkerStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, CrimsonBloodStateS2CPacket.class,
                CrimsonBloodStateS2CPacket::encode, CrimsonBloodStateS2CPacket::decode,
                CrimsonBloodStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, CrimsonSkyStateS2CPacket.class,
                CrimsonSkyStateS2CPacket::encode, CrimsonSkyStateS2CPacket::decode,
                CrimsonSkyStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, AlchemistProfileStateS2CPacket.class,
                AlchemistProfileStateS2CPacket::encode, AlchemistProfileStateS2CPacket::decode,
                AlchemistProfileStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, PocketWatchStateS2CPacket.class,
                PocketWatchStateS2CPacket::encode, PocketWatchStateS2CPacket::decode,
                PocketWatchStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, StarOfCalvariaStateS2CPacket.class,
                StarOfCalvariaStateS2CPacket::encode, StarOfCalvariaStateS2CPacket::decode,
                StarOfCalvariaStateS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, ElementalBeamS2CPacket.class,
                ElementalBeamS2CPacket::encode, ElementalBeamS2CPacket::decode,
                ElementalBeamS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(packetId++, ElementalBeamSoundS2CPacket.class,
                ElementalBeamSoundS2CPacket::encode, ElementalBeamSoundS2CPacket::decode,
                ElementalBeamSoundS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Last registration, with id 26. Adding a message after it appends id 27 without moving
        // any existing id, unlike inserting one higher up.
        CHANNEL.registerMessage(packetId++, ElementalLightningS2CPacket.class,
                ElementalLightningS2CPacket::encode, ElementalLightningS2CPacket::decode,
                ElementalLightningS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
