/*
 * Holds two static client-side values: a wisdom level kept within 0 to 5 by updateWisdom (7
 * becomes 5, -2 becomes 0), and a viewer name that falls back to DEFAULT_PLAYER_NAME for null or
 * blank input; clear restores both defaults.
 */
package com.belbevan.mia.client;

public final class AlchemistProfileClientState {
    private static final String DEFAULT_PLAYER_NAME = "Steve";

    private static int wisdom;
    private static String viewerName = DEFAULT_PLAYER_NAME;

    private AlchemistProfileClientState() {
    }

    public static void updateWisdom(int newWisdom) {
        wisdom = Math.max(0, Math.min(5, newWisdom));
    }

    public static int wisdom() {
        return wisdom;
    }

    public static void setViewerName(String name) {
        viewerName = name != null && !name.isBlank() ? name : DEFAULT_PLAYER_NAME;
    }

    public static String viewerName() {
        return viewerName;
    }

    public static void clear() {
        wisdom = 0;
        viewerName = DEFAULT_PLAYER_NAME;
    }
}
