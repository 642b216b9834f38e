// Stand-in for the magic mod's PlayerMagic (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.magic;

import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.capabilities.playerdata.magic.resources.Mana;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

public class PlayerMagic implements IPlayerMagic {
    private final ICastingResource castingResource = new Mana(100.0F);
    private final SimpleContainer riftInventory = new SimpleContainer(27);
    private int particleColorOverride = -1;
    private boolean modifierPressed;
    private int airCasts;
    private int airCastLimit = 1;
    private int syncRequests;

    @Override public ICastingResource getCastingResource() { return castingResource; }
    @Override public SimpleContainer getRiftInventory() { return riftInventory; }
    @Override public int getParticleColorOverride() { return particleColorOverride; }
    @Override public void setParticleColorOverride(int color) { this.particleColorOverride = color; }
    @Override public boolean isModifierPressed() { return modifierPressed; }
    @Override public void setModifierPressed(boolean pressed) { this.modifierPressed = pressed; }
    @Override public int getAirCasts() { return airCasts; }
    @Override public int getAirCastLimit(Player player, ISpellDefinition spell) { return airCastLimit; }
    public void setAirCastLimit(int limit) { this.airCastLimit = limit; }
    @Override public void incrementAirCasts(Player player, ISpellDefinition spell) { airCasts++; }
    @Override public void resetAirCasts() { airCasts = 0; }
    private int magicLevel = 1;

    @Override public int getMagicLevel() { return magicLevel; }
    @Override public void setMagicLevel(int level) { this.magicLevel = level; }
    /**
     * Only counts the request in this stub, so nothing is sent to the client; the mod's own class
     * marks the data to be synced.
     */
    @Override public void forceSync() { syncRequests++; }
    public int getSyncRequests() { return syncRequests; }
}
