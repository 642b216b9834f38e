// Stand-in for Forge's RegisterShadersEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

/** Keeps the shaders registered; each one's loaded-callback runs at once. */
public class RegisterShadersEvent extends Event {
    public final List<ShaderInstance> shaders = new ArrayList<>();
    private final ResourceManager resourceProvider;

    public RegisterShadersEvent() {
        this.resourceProvider = Minecraft.m_91087_().m_91098_();
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        onLoaded.accept(shader);
    }
}
