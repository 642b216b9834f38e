// Stand-in for Brigadier's CommandExceptionType (the library can't be had here): only what this mod and its hosts use.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
