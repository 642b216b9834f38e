// Stand-in for Minecraft's PlayerModel (the game can't be had here): only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public final ModelPart f_102810_ = new ModelPart();
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }
}
