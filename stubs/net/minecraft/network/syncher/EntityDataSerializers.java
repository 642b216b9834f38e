// Stand-in for Minecraft's EntityDataSerializers (the game can't be had here): only what this mod uses.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>(CompoundTag::m_6426_);
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>(v -> v);
}
