// Stand-in for Minecraft's ShaderInstance (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A shader known by name and vertex format; no program is compiled here, so it has no uniforms. */
public class ShaderInstance {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();

    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(ResourceManager resources, ResourceLocation name, VertexFormat vertexFormat) throws IOException {
        this.name = name.toString();
        this.vertexFormat = vertexFormat;
    }

    @Override
    public String toString() {
        return name;
    }

    public Uniform m_173348_(String uniformName) {
        return null;
    }

    public AbstractUniform m_173356_(String uniformName) {
        return DUMMY_UNIFORM;
    }
}
