// Stand-in for GeckoLib's PlayState (the library can't be had here): only what this mod uses.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
