// Stand-in for Goety's BlinkSpell (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.magic.spells.void_spells;

public class BlinkSpell {
}
