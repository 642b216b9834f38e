/*
 * Keeps the client's view of the Pocket Watch menu in static fields shared by all callers. update
 * and clear replace the tag and hand it to StarOfCalvariaService, while page and advanced hold
 * screen state. update leaves page as it is, so an index beyond a smaller page count stays until
 * clampPage runs.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.combat.StarOfCalvariaService;

import net.minecraft.nbt.CompoundTag;

/**
 * Client mirror for the Pocket Watch menu.
 */
public final class PocketWatchClientState {
    private static CompoundTag snapshot = new CompoundTag();
    private static int page;
    private static boolean advanced;

    private PocketWatchClientState() {
    }

    public static void update(CompoundTag value) {
        // Null becomes an empty tag, so snapshot is never null.
        snapshot = value == null ? new CompoundTag() : value.m_6426_();
        page = Math.max(0, page);
        StarOfCalvariaService.updateClientPocketState(snapshot);
    }

    public static void clear() {
        snapshot = new CompoundTag();
        page = 0;
        advanced = false;
        StarOfCalvariaService.updateClientPocketState(snapshot);
    }

    public static CompoundTag snapshot() {
        return snapshot.m_6426_();
    }

    public static int page() {
        return page;
    }

    public static void changePage(int delta, int pageCount) {
        if (pageCount <= 0) {
            page = 0;
            return;
        }
        // floorMod wraps in both directions: page 0, delta -1 and count 3 give page 2.
        page = Math.floorMod(page + delta, pageCount);
    }

    public static void clampPage(int pageCount) {
        if (pageCount <= 0) {
            page = 0;
        } else if (page >= pageCount) {
            page = pageCount - 1;
        }
    }

    public static void setAdvanced(boolean value) {
        advanced = value;
    }

    public static boolean advanced() {
        return advanced;
    }
}
