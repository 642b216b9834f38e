// Stand-in for Brigadier's Message (the library can't be had here): only what this mod and its hosts use.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
