// Stand-in for the magic mod's ComponentApplicationResult (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

public enum ComponentApplicationResult {
    SUCCESS(true), FAIL(false), DELAYED(true), NOT_PRESENT(false);

    public final boolean is_success;

    ComponentApplicationResult(boolean success) { this.is_success = success; }
}
