// Stand-in for Minecraft's Resource (the game can't be had here): only what this mod uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier opener;

    public Resource(IoSupplier opener) { this.opener = opener; }

    public InputStream m_215507_() throws IOException { return opener.get(); }

    /** Opens the resource's bytes. */
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
