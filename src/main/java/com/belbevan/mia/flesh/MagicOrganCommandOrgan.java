/*
 * Pairs each lower-case constant with the FleshOrgan it stands for, and organ() returns that
 * pairing.
 */
package com.belbevan.mia.flesh;

public enum MagicOrganCommandOrgan {
	purgatorial_blood(FleshOrgan.PURGATORIAL_BLOOD),
	lich_marrow(FleshOrgan.LICH_MARROW),
	arcane_brain(FleshOrgan.ARCANE_BRAIN),
	faery_eye(FleshOrgan.FAERY_EYE);

	private final FleshOrgan organ;

	MagicOrganCommandOrgan(FleshOrgan organ) {
		this.organ = organ;
	}

	public FleshOrgan organ() {
		return this.organ;
	}
}
