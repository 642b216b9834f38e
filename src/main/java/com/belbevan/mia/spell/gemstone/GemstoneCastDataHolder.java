package com.belbevan.mia.spell.gemstone;

import javax.annotation.Nullable;

/** Duck interface for attaching gemstone cast data to another object. */
public interface GemstoneCastDataHolder {
    /**
     * The mia$ prefix keeps these names from clashing with methods of the class that implements
     * them.
     */
    @Nullable GemstoneCastData mia$getGemstoneCastData();
    void mia$setGemstoneCastData(@Nullable GemstoneCastData data);
}
