/*
 * Declares one hook for a manaweaving altar to prepare its preserved output.
 */
package com.belbevan.mia.compat;

public interface NbtPreservingManaweavingAltar {
    void mia$preparePreservedOutput();
}
