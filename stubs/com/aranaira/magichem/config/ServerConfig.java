// Stand-in for MagiChem's ServerConfig (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.config;

public class ServerConfig {
    // Lumins an astral observer gains per tick of matching sky phase.
    public static int astralObserverLuminGainStandard = 1;
}
