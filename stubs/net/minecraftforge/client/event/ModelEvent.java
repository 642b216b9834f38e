// Stand-in for Forge's ModelEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    /** Keeps the extra model ids to bake. */
    public static class RegisterAdditional extends ModelEvent {
        public final List<ResourceLocation> models = new ArrayList<>();

        public void register(ResourceLocation model) {
            models.add(model);
        }
    }
}
