// Stand-in for Forge's NetworkDirection (the game can't be had here): only what this mod uses.
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
