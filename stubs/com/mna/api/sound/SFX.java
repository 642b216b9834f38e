// Stand-in for the magic mod's SFX (that mod can't be had here): only what this mod uses.
package com.mna.api.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The magic mod's sound events (sound itself does nothing here). */
public final class SFX {
    private SFX() {}

    private static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("mna", name));
    }

    public static final class Entity {
        public static final class DemonLord {
            public static final SoundEvent SCREAM = sound("entity.demon_lord.scream");
        }
    }

    public static final class Spell {
        public static final class Cast {
            public static final SoundEvent ARCANE = sound("spell.cast.arcane");
            public static final SoundEvent BLOOD = sound("spell.cast.blood");
        }

        public static final class Impact {
            public static final class AoE {
                public static final SoundEvent BLOOD = sound("spell.impact.aoe.blood");
            }

            public static final class Single {
                public static final SoundEvent ARCANE = sound("spell.impact.single.arcane");
                public static final SoundEvent BLOOD = sound("spell.impact.single.blood");
                public static final SoundEvent EARTH = sound("spell.impact.single.earth");
                public static final SoundEvent ENDER = sound("spell.impact.single.ender");
                public static final SoundEvent FIRE = sound("spell.impact.single.fire");
                public static final SoundEvent ICE = sound("spell.impact.single.ice");
                public static final SoundEvent LIGHTNING = sound("spell.impact.single.lightning");
                public static final SoundEvent WATER = sound("spell.impact.single.water");
                public static final SoundEvent WIND = sound("spell.impact.single.wind");
            }
        }
    }
}
