/*
 * Reports a player's MagiChem wisdom level from which of the magichem __wisdom_1 to __wisdom_4
 * advancements pass the progress check. It also gives a title level that becomes 5 when __wisdom_5
 * passes. The hasWisdom checks compare against a required level and reject requirements outside 0
 * to 4.
 */
package com.belbevan.mia.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared access to MagiChem Wisdom progression, read from MagiChem's __wisdom_N advancements.
 */
public final class WisdomUnlocks {

    /**
     * Index 0 is null so each level number indexes its own advancement; the loop starts at 1 and
     * never reads it.
     */
    private static final ResourceLocation[] WISDOM_ADVANCEMENTS = {
        null,
        new ResourceLocation("magichem", "__wisdom_1"),
        new ResourceLocation("magichem", "__wisdom_2"),
        new ResourceLocation("magichem", "__wisdom_3"),
        new ResourceLocation("magichem", "__wisdom_4")
    };

    private static final ResourceLocation PHILOSOPHER_WISDOM_ADVANCEMENT = new ResourceLocation("magichem", "__wisdom_5");

    public static int getPlayerWisdom(ServerPlayer player) {
        int wisdom = 0;

        // Levels are tested in ascending order and each pass overwrites wisdom, so the highest
        // passing level wins even if lower ones fail: only level 3 passing gives 3. An advancement
        // the server does not find counts as not passed.
        for (int level = 1; level <= 4; level++) {
            var advancement = player.f_8924_.m_129889_().m_136041_(WISDOM_ADVANCEMENTS[level]);
            if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_()) {
                wisdom = level;
            }
        }

        return wisdom;
    }

    /** Returns 5 when the philosopher advancement is done, otherwise the wisdom level. */
    public static int getPlayerAlchemyTitleLevel(ServerPlayer player) {
        var philosopher = player.f_8924_.m_129889_().m_136041_(PHILOSOPHER_WISDOM_ADVANCEMENT);
        if (philosopher != null && player.m_8960_().m_135996_(philosopher).m_8193_()) {
            return 5;
        }
        return getPlayerWisdom(player);
    }

    public static boolean hasWisdom(ServerPlayer player, int requiredWisdom) {
        // A requirement of 5 returns false even for a player whose title level is 5, while a
        // requirement of 0 always passes.
        if (requiredWisdom < 0 || requiredWisdom > 4) {
            return false;
        }
        return getPlayerWisdom(player) >= requiredWisdom;
    }

    public static boolean hasWisdomLevel(int playerWisdom, int requiredWisdom) {
        if (requiredWisdom < 0 || requiredWisdom > 4) {
            return false;
        }
        return playerWisdom >= requiredWisdom;
    }

    private WisdomUnlocks() {}
}
