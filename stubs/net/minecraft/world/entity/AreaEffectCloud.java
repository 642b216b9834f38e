// Stand-in for Minecraft's AreaEffectCloud (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.Level;

/**
 * This stub has no tick, so the cloud never applies its effects, never grows or shrinks by
 * radiusOnUse or radiusPerTick, and never expires. Its potion, effects and colour are only stored.
 */
public class AreaEffectCloud extends Entity {
    private static final EntityType<AreaEffectCloud> TYPE = EntityType.Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC)
            .m_20699_(6.0F, 0.5F).m_20702_(10).m_20717_(Integer.MAX_VALUE).m_20712_("minecraft:area_effect_cloud");
    @Nullable private Potion potion;
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;
    private int color;
    @Nullable private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(TYPE, level);
        m_6034_(x, y, z);
    }

    /**
     * The game clamps the radius to between 0 and 32 and refreshes the cloud's size; here any
     * value is stored as given.
     */
    public void m_19712_(float radius) { this.radius = radius; }

    public float m_19743_() { return radius; }

    public void m_19732_(float radiusOnUse) { this.radiusOnUse = radiusOnUse; }

    public void m_19738_(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }

    public void m_19734_(int duration) { this.duration = duration; }

    public int m_19748_() { return duration; }

    public void m_19740_(int waitTime) { this.waitTime = waitTime; }

    public void m_19714_(int color) { this.color = color; }

    public void m_19722_(Potion potion) { this.potion = potion; }

    public void m_19716_(MobEffectInstance effect) { effects.add(effect); }

    public void m_19718_(@Nullable LivingEntity owner) { this.owner = owner; }

    @Nullable
    public LivingEntity m_19749_() { return owner; }
}
