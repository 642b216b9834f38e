// Stand-in for Minecraft's Level (the game can't be had here): only what this mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/** A level: its entities, a block map (air where nothing was set), game time, weather, rules and random. */
public abstract class Level extends CapabilityProvider<Level> implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    private static final RegistryAccess REGISTRY_ACCESS = new RegistryAccess();
    private static final RecipeManager RECIPE_MANAGER = new RecipeManager();

    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final PrimaryLevelData levelData = new PrimaryLevelData();
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;
    private long gameTime;

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
    }

    // ---- plumbing for hosts and tests ----
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    /** One game tick: time advances and each entity ticks (its tick count first), as the game does. */
    public void tick() {
        gameTime++;
        for (Entity e : live()) {
            if (e.m_213877_()) continue;
            e.f_19797_++;
            e.m_8119_();
        }
    }
    /** All entities in the level, removed ones included. */
    public List<Entity> allEntities() { return entities; }

    /** The server running this level; none on a client level. */
    @Nullable public net.minecraft.server.MinecraftServer m_7654_() { return null; }

    public boolean m_5776_() { return clientSide; }
    public long m_46467_() { return gameTime; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public RandomSource m_213780_() { return f_46441_; }
    public GameRules m_46469_() { return gameRules; }
    public LevelData m_6106_() { return levelData; }
    public WorldBorder m_6857_() { return worldBorder; }
    public RegistryAccess m_9598_() { return REGISTRY_ACCESS; }
    public RecipeManager m_7465_() { return RECIPE_MANAGER; }
    /**
     * These bounds are fixed for every dimension here, while in Minecraft the Nether and the End
     * span y 0 to 256.
     */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }
    /**
     * True for any position here, even outside the build height.
     */
    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean m_46471_() { return levelData.m_6533_(); }
    public boolean m_46470_() { return levelData.m_6534_(); }
    /** Plains everywhere (no terrain here): the biome registry's entry, loaded from data with its tags. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        return m_9598_().m_175515_(Registries.f_256952_).m_246971_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains")));
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    /** The sun's angle as a fraction of a full turn, from the time of day (noon at 0). */
    public float m_46942_(float partialTick) {
        // The angle is linear in game time here, while Minecraft uses the day time, eases it with
        // a cosine and fixes it in fixed-time dimensions.
        double f = ((gameTime % 24000L) + partialTick) / 24000.0 - 0.25;
        f -= Math.floor(f);
        return (float) f;
    }

    /** Sky light only: 15 where nothing stands above the block, else 0. */
    public int m_46803_(BlockPos pos) {
        // Neither block light nor night affects this, unlike Minecraft: an open column reads 15 at
        // midnight, and any non-air block above, glass included, gives 0.
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() > pos.m_123342_()
                    && !e.getValue().m_60795_()) return 0;
        }
        return 15;
    }

    // ---- blocks ----
    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /**
     * There are no fluids here, so every position reads as the empty fluid.
     */
    @Override public FluidState m_6425_(BlockPos pos) { return FluidState.EMPTY; }

    /**
     * Flags are ignored and no neighbour or block entity is touched. The result is true even where
     * Minecraft would return false, as for an unchanged state.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        pos = pos.m_7949_();
        if (state == null || state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        return true;
    }

    /** Removes the block (to air); with drop, its item drops where it stood. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        blockEntities.remove(pos);
        // Drops one item of the block itself, while Minecraft drops what the block's loot table
        // gives.
        if (drop) Block.m_49840_(this, pos, new net.minecraft.world.item.ItemStack(state.m_60734_()));
        return true;
    }

    @Nullable @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public void m_151523_(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_(), blockEntity);
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void m_46717_(BlockPos pos, Block block) {}

    /** The y just above the highest block in the column (leaves skipped for MOTION_BLOCKING_NO_LEAVES). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() != x || p.m_123343_() != z || e.getValue().m_60795_()) continue;
            // Any other heightmap type counts every non-air block here, whatever that type's rule
            // is in Minecraft.
            if (type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                    && (!e.getValue().m_60734_().isSolid() || e.getValue().m_204336_(net.minecraft.tags.BlockTags.f_13035_))) continue;
            top = Math.max(top, p.m_123342_() + 1);
        }
        return top;
    }

    /** True when no solid block overlaps the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Each solid block counts as a full cube, and entities and the world border are not
        // checked, unlike Minecraft.
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (!e.getValue().m_60734_().isSolid()) continue;
            if (intersects(new AABB(e.getKey()), box)) return false;
        }
        return true;
    }

    /** Walks the segment block by block and stops at the first solid block. */
    @Override public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.from, to = ctx.to;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int ex = (int) Math.floor(to.f_82479_), ey = (int) Math.floor(to.f_82480_), ez = (int) Math.floor(to.f_82481_);
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        double tdx = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double tdy = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double tdz = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        double tx = dx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tdx);
        double ty = dy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tdy);
        double tz = dz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tdz);
        double t = 0;
        Direction face = Direction.UP;
        for (int steps = 0; steps < 1024; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            // The ClipContext block mode is ignored and each solid block is hit as a full cube, so
            // OUTLINE and COLLIDER give the same hit.
            if (m_8055_(pos).m_60734_().isSolid()) {
                return new BlockHitResult(new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t), face, pos, steps == 0);
            }
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { t = tx; if (t > 1) break; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; if (t > 1) break; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; if (t > 1) break; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        Direction missFace = Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz)) ? (dy > 0 ? Direction.UP : Direction.DOWN)
                : Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.m_82426_(to, missFace, BlockPos.m_274446_(to));
    }

    // ---- entities ----
    public boolean m_7967_(Entity entity) {
        entity.m_284535_(this);
        if (!entities.contains(entity)) entities.add(entity);
        // The entity is added before the event is posted and the result is always true, so
        // cancelling EntityJoinLevelEvent still leaves it in the level, unlike Forge.
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    private List<Entity> live() {
        entities.removeIf(Entity::m_213877_);
        return new ArrayList<>(entities);
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) {
            if (type.isInstance(e) && intersects(e.m_20191_(), box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    @Nullable public Entity m_6815_(int id) {
        for (Entity e : live()) if (e.m_19879_() == id) return e;
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : live()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    // ---- effects that only show or sound: nothing happens ----
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** An explosion is recorded as an object; blocks and entities are left as they are. */
    public Explosion m_254877_(@Nullable Entity source, @Nullable DamageSource damage, @Nullable ExplosionDamageCalculator calculator,
                               double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, radius);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
