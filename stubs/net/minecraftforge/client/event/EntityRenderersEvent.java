// Stand-in for Forge's EntityRenderersEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Keeps the renderer provider given per entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                              EntityRendererProvider<T> provider) {
            renderers.put(type, provider);
        }
    }

    /** The player renderers per skin ("default" and "slim"), to which layers are added. */
    public static class AddLayers extends EntityRenderersEvent {
        public final Map<String, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();

        public AddLayers() {
            skins.put("default", new PlayerRenderer(new EntityRendererProvider.Context(), false));
            skins.put("slim", new PlayerRenderer(new EntityRendererProvider.Context(), true));
        }

        public Set<String> getSkins() {
            return skins.keySet();
        }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String skinName) {
            return (R) skins.get(skinName);
        }
    }
}
