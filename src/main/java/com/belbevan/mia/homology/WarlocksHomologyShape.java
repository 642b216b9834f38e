/*
 * A homology shape bound to the GOETY family, with its own spell shape texture.
 */
package com.belbevan.mia.homology;

public final class WarlocksHomologyShape extends HomologyShape {
    public WarlocksHomologyShape() {
        super("textures/spell/shape/warlocks_homology.png");
    }

    @Override
    protected HomologyFamily family() {
        return HomologyFamily.GOETY;
    }
}
