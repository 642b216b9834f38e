// Stand-in for Brigadier's LiteralMessage (the library can't be had here): only what this mod and its hosts use.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) { this.string = string; }

    @Override public String getString() { return string; }

    @Override public String toString() { return string; }
}
