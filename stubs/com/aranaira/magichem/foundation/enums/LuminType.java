// Stand-in for MagiChem's LuminType (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation.enums;

public enum LuminType {
    SOLAR, LUNAR, SIDEREAL
}
