/*
 * Immutable record of a gemstone cast's settings: item id, gemstone type, performance multiplier,
 * extra level and two imprint flags. It writes itself to a CompoundTag and reads itself back from
 * one. toTag stores each component under a fixed string key and fromTag reads the same keys, so
 * any key renamed in one method must be renamed in the other.
 */
package com.belbevan.mia.spell.gemstone;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record GemstoneCastData(
    ResourceLocation itemId,
    GemstoneType type,
    float performanceMultiplier,
    int extraLevel,
    boolean imprintChain,
    boolean imprintBuffRemovalResistance
) {
    public static final String TAG = "miaGemstoneCast";

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("item", itemId.toString());
        tag.m_128359_("type", type.serializedName());
        tag.m_128350_("performance", performanceMultiplier);
        tag.m_128405_("extraLevel", extraLevel);
        tag.m_128379_("imprintChain", imprintChain);
        tag.m_128379_("imprintBuffRemovalResistance", imprintBuffRemovalResistance);
        return tag;
    }

    @Nullable
    public static GemstoneCastData fromTag(CompoundTag tag) {
        if (!tag.m_128441_("item") || !tag.m_128441_("type")) return null;
        try {
            return new GemstoneCastData(
                new ResourceLocation(tag.m_128461_("item")),
                GemstoneType.parse(tag.m_128461_("type")),
                tag.m_128457_("performance"),
                tag.m_128451_("extraLevel"),
                tag.m_128471_("imprintChain"),
                tag.m_128471_("imprintBuffRemovalResistance")
            );
        } catch (RuntimeException ignored) { return null; }
    }
}
