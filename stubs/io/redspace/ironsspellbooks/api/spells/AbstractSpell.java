// Stand-in for Iron's Spellbooks' AbstractSpell (that mod can't be had here): only what this mod uses.
package io.redspace.ironsspellbooks.api.spells;

public abstract class AbstractSpell {
    private final String spellId;

    protected AbstractSpell(String spellId) {
        this.spellId = spellId;
    }

    public String getSpellId() {
        return spellId;
    }
}
