// Stand-in for MagiChem's IMateriaSortingRequester (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

public interface IMateriaSortingRequester {
    boolean needsSorting();
}
