// Stand-in for the magic mod's IPlayerMagic (that mod can't be had here): only what this mod uses.
package com.mna.api.capabilities;

import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.spells.base.ISpellDefinition;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

public interface IPlayerMagic {
    ICastingResource getCastingResource();

    SimpleContainer getRiftInventory();

    int getParticleColorOverride();

    void setParticleColorOverride(int color);

    boolean isModifierPressed();

    void setModifierPressed(boolean pressed);

    int getAirCasts();

    int getAirCastLimit(Player player, ISpellDefinition spell);

    void incrementAirCasts(Player player, ISpellDefinition spell);

    void resetAirCasts();

    int getMagicLevel();

    void setMagicLevel(int level);

    void forceSync();
}
