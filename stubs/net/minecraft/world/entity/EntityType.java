// Stand-in for Minecraft's EntityType (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = new EntityType<>(null, MobCategory.MISC,
            EntityDimensions.m_20395_(0.6F, 1.8F), 32, 2, "minecraft:player");

    // The game's bootstrap registers its own entity types: the player, the zombie that the shipped summon entry summons, and
    // the types that the shipped tags and thesis drops name by id (plain: nothing here spawns them).
    static {
        vanilla("player", f_20532_);
        vanilla("zombie", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MISC,
                EntityDimensions.m_20395_(0.6F, 1.95F), 8, 3, "minecraft:zombie"));
        for (String name : new String[] {"allay", "blaze", "elder_guardian", "enderman", "iron_golem", "magma_cube", "snow_golem",
                "strider", "villager", "wandering_trader", "warden", "wither"})
            vanilla(name, Builder.m_20704_(null, MobCategory.MISC).m_20712_("minecraft:" + name));
    }

    private static void vanilla(String name, EntityType<?> type) {
        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.register(new net.minecraft.resources.ResourceLocation("minecraft", name), type);
    }

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String id;

    public EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    EntityDimensions dimensions() { return dimensions; }

    /** Plumbing: how far (in blocks) players track an entity of this type, so tracking targets reach them. */
    public int trackingBlocks() { return clientTrackingRange * 16; }

    @Nullable
    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    public String m_20675_() {
        int colon = id.indexOf(':');
        return "entity." + (colon < 0 ? "minecraft." + id : id.substring(0, colon) + "." + id.substring(colon + 1));
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    /** In the tag when the entity-type registry's tag (bound by the host's tag load) lists this type. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.tags().getTag(tag).contains(this); }

    @Override
    public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, id);
        }
    }
}
