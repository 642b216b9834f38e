// Stand-in for Minecraft's PreparableReloadListener (the game can't be had here): a listener the host reloads.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Plumbing: the host runs the whole reload (prepare and apply) at once. */
    void reloadNow(ResourceManager manager);
}
