// Stand-in for Forge's PacketDistributor (the game can't be had here): targets are named and say which players they reach.
package net.minecraftforge.network;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Keeps five targets and decides for each player whether a target reaches it. The two tracking
 * targets count a player who is in the same level and within the square of the entity type's
 * trackingBlocks range, whereas Forge asks the chunk map which players actually track the entity.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>("DIMENSION");
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>("NEAR");
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>("TRACKING_ENTITY");
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>("TRACKING_ENTITY_AND_SELF");

    private final String name;

    private PacketDistributor(String name) { this.name = name; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, input.get()); }

    /** A distributor with its argument. */
    public static class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object argument;

        PacketTarget(PacketDistributor<?> distributor, Object argument) {
            this.distributor = distributor;
            this.argument = argument;
        }

        /** Plumbing: whether this target reaches the given player, as the distributor picks its connections. */
        public boolean includes(ServerPlayer player) {
            return switch (distributor.name) {
                case "PLAYER" -> argument == player;
                case "DIMENSION" -> player.m_9236_().m_46472_() == argument;
                case "NEAR" -> argument instanceof TargetPoint p && p.excluded != player && player.m_9236_().m_46472_() == p.dim
                        && player.m_20275_(p.x, p.y, p.z) < p.r2;
                default -> argument instanceof Entity e && (e == player && distributor == TRACKING_ENTITY_AND_SELF
                        || e != player && e.m_9236_() == player.m_9236_()
                        && player.m_20280_(e) <= Math.pow(e.m_6095_().trackingBlocks(), 2));
            };
        }

        @Override public String toString() { return distributor.name + "(" + argument + ")"; }
    }

    public static final class TargetPoint {
        @Nullable public final ServerPlayer excluded;
        public final double x, y, z, r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(@Nullable ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }
}
