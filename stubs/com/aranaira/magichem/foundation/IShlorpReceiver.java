// Stand-in for MagiChem's IShlorpReceiver (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

public interface IShlorpReceiver {
}
