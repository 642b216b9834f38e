/*
 * Builds the render types for the Beast Drive maw effects, each drawn as textured quads from the
 * mod's textures/effect folder. All five constants come from texture(), which varies only the
 * texture name and two flags, and each is built once when the class loads.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class BeastDriveMawRenderType extends RenderType {
    private BeastDriveMawRenderType(String name, VertexFormat format,
                                    VertexFormat.Mode mode, int size, boolean crumbling,
                                    boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }
    public static final RenderType SHADOW = texture("beast_drive_maw_impact_shadow", false, true);
    public static final RenderType BLOOD = texture("beast_drive_maw_impact_blood", false, true);
    public static final RenderType BLOOD_GLOW = texture("beast_drive_maw_impact_blood", true, true);
    public static final RenderType TEETH = texture("beast_drive_maw_bite_teeth", false, true);
    public static final RenderType LAUNCH = texture("beast_drive_maw_launch_ribbons", false, false);

    /**
     * additive picks one of two state shards and appends _glow to the name, so BLOOD and
     * BLOOD_GLOW share mia:textures/effect/beast_drive_maw_impact_blood.png yet get the distinct
     * names mia_beast_drive_maw_impact_blood and mia_beast_drive_maw_impact_blood_glow; impact
     * picks between two other shards, and LAUNCH is the only constant that passes false for it.
     */
    private static RenderType texture(String name, boolean additive, boolean impact) {
        return RenderType.m_173215_("mia_" + name + (additive ? "_glow" : ""),
                DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 16384, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(
                                GameRenderer::m_172820_))
                        .m_173290_(new RenderStateShard.TextureStateShard(
                                MnAIntegratedAdventures.id("textures/effect/" + name + ".png"),
                                true, false))
                        .m_110685_(additive ? RenderStateShard.f_110136_ : RenderStateShard.f_110139_)
                        .m_110687_(RenderStateShard.f_110115_)
                        .m_110661_(RenderStateShard.f_110110_)
                        .m_110663_(impact ? RenderStateShard.f_110111_ : RenderStateShard.f_110113_)
                        .m_110691_(false));
    }
}
