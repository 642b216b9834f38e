package com.belbevan.mia.spell.fey;

/** Marker interface for formation channel shapes. */
public interface FormationChannelShape {}
