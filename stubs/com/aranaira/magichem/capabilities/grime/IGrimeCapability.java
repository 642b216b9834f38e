// Stand-in for MagiChem's IGrimeCapability (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.capabilities.grime;

public interface IGrimeCapability {
    int getGrime();

    void setGrime(int grime);
}
