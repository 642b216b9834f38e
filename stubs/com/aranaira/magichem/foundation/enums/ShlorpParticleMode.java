// Stand-in for MagiChem's ShlorpParticleMode (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation.enums;

public enum ShlorpParticleMode {
    NONE, DESTINATION_TANGENT, INVERSE_ENTRY_TANGENT
}
