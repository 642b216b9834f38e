// Stand-in for GeckoLib's RawAnimation (the library can't be had here): only what this mod uses.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

/** A list of animation names with how each plays (looping here). */
public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(animationName);
        return this;
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
