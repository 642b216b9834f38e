// Stand-in for Brigadier's ImmutableStringReader (the library can't be had here): only what this mod uses.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
