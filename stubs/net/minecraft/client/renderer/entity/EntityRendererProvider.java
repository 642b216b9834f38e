// Stand-in for Minecraft's EntityRendererProvider (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;

        /** Plumbing: a context over the client's dispatcher. */
        public Context() {
            this.entityRenderDispatcher = Minecraft.m_91087_().m_91290_();
        }

        public EntityRenderDispatcher m_174022_() {
            return entityRenderDispatcher;
        }
    }
}
