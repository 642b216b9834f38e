/*
 * A homology shape bound to the ISS family, with its own spell shape texture.
 */
package com.belbevan.mia.homology;

public final class SorcerersHomologyShape extends HomologyShape {
    public SorcerersHomologyShape() {
        super("textures/spell/shape/sorcerers_homology.png");
    }

    @Override
    protected HomologyFamily family() {
        return HomologyFamily.ISS;
    }
}
