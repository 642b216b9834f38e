// Stand-in for Goety's SpellStat (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.magic;

public class SpellStat {
}
