// Stand-in for Minecraft's DamageSource (the game can't be had here): only what this mod uses.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    @Nullable
    public Entity m_7640_() { return directEntity; }

    @Nullable
    public Entity m_7639_() { return causingEntity; }

    public Holder<DamageType> m_269150_() { return type; }

    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203543_().map(key::equals).orElse(false);
    }

    @Override
    public String toString() {
        // The game prints the damage type's message id here; this stub prints the type's registry
        // key instead, or "?" when the holder has no key.
        return "DamageSource (" + type.m_203543_().map(Object::toString).orElse("?") + ")";
    }
}
