// Stand-in for the magic mod's Registries (that mod can't be had here): only what this mod uses.
package com.mna;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

public final class Registries {
    private static final IForgeRegistry<com.mna.api.spells.parts.Shape> SHAPES =
            RegistryManager.create(ResourceKey.m_135788_(new ResourceLocation("mna", "shapes")));
    private static final IForgeRegistry<com.mna.api.spells.parts.SpellEffect> COMPONENTS =
            RegistryManager.create(ResourceKey.m_135788_(new ResourceLocation("mna", "components")));
    private static final IForgeRegistry<com.mna.api.rituals.RitualEffect> RITUALS =
            RegistryManager.create(ResourceKey.m_135788_(new ResourceLocation("mna", "rituals")));

    public static final Supplier<IForgeRegistry<com.mna.api.spells.parts.Shape>> Shape = () -> SHAPES;
    public static final Supplier<IForgeRegistry<com.mna.api.spells.parts.SpellEffect>> SpellEffect = () -> COMPONENTS;
    public static final Supplier<IForgeRegistry<com.mna.api.rituals.RitualEffect>> RitualEffect = () -> RITUALS;

    private Registries() {}
}
