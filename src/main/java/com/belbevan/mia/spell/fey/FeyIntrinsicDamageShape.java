package com.belbevan.mia.spell.fey;

/** Marker for shapes that deal their own intrinsic damage. */
public interface FeyIntrinsicDamageShape {}
