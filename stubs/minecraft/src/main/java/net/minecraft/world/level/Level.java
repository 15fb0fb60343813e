/* Stands in for Minecraft (not its code): a level (one dimension of the world). */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ExplosionParticleInfo;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * A level: its dimension, registries and weather, with block, entity and collision queries on top
 * of the chunk source and entity getter a subclass provides.
 */
public abstract class Level implements CollisionGetter {
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final boolean isClientSide;
    private final boolean isDebug;
    private final WorldBorder worldBorder = new WorldBorder();
    private float rainLevel;
    private float thunderLevel;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                    Holder<DimensionType> dimensionType, boolean isClientSide, boolean isDebug, long biomeZoomSeed,
                    int maxChainedNeighborUpdates) {
        // This stub ignores biomeZoomSeed and maxChainedNeighborUpdates. Minecraft's level uses
        // them to build its biome manager and its neighbor-update chaining.
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionType;
        this.isClientSide = isClientSide;
        this.isDebug = isDebug;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DimensionType dimensionType() {
        return dimensionTypeRegistration.value();
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public int getHeight() {
        return dimensionType().height();
    }

    public int getMinY() {
        return dimensionType().minY();
    }

    public boolean isInValidBounds(BlockPos pos) {
        // Here a coordinate of -30,000,000 on X or Z falls outside the bounds. Minecraft allows
        // it, since its horizontal range runs from -30,000,000 inclusive to 30,000,000 exclusive.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public void setRainLevel(float level) {
        rainLevel = Math.clamp(level, 0.0F, 1.0F);
    }

    public void setThunderLevel(float level) {
        thunderLevel = Math.clamp(level, 0.0F, 1.0F);
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // Blocks

    public LevelChunk getChunkAt(BlockPos pos) {
        return (LevelChunk) getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
    }

    public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isInValidBounds(pos)) return null;
        // This stub reads from any thread. In Minecraft, a server-side level gives null when
        // called off its own thread.
        ChunkAccess chunk = getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        return chunk instanceof LevelChunk levelChunk ? levelChunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE)
                : chunk.getBlockEntity(pos);
    }

    /** Changes a block in its chunk; true when the block changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInValidBounds(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state, flags);
        if (old == null) return false;
        // This stub calls sendBlockUpdated whatever the flags are and never reads recursionLeft.
        // Minecraft sends the update only when flag 2 is set, and it also runs neighbor and shape
        // updates.
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        // This stub always asks for the uncached biome. Minecraft first reads the biome from a
        // loaded chunk and falls back to the uncached one only when that chunk is missing.
        return getUncachedNoiseBiome(x, y, z);
    }

    // Entities

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, EntitySelector.NO_SPECTATORS);
    }

    /** Entities (and dragon parts) whose box intersects, other than the excepted one, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        getEntities().get(box, entity -> {
            if (entity != except && filter.test(entity)) found.add(entity);
        });
        for (EnderDragonPart part : dragonParts()) {
            if (part != except && part.parentMob != except && filter.test(part) && part.getBoundingBox().intersects(box)) {
                found.add(part);
            }
        }
        return found;
    }

    public List<Entity> getPushableEntities(Entity pusher, AABB box) {
        return getEntities(pusher, box, EntitySelector.pushableBy(pusher));
    }

    /** Boxes of the entities the source collides with (any collidable entity when there is no source). */
    public List<VoxelShape> getEntityCollisions(Entity source, AABB box) {
        // This stub tests the box's volume, so a flat box such as 1 by 1 by 0 gives no collisions
        // here. Minecraft tests the mean of the three side lengths (about 0.67 for that box) and
        // still looks for entities.
        if (box.getXsize() * box.getYsize() * box.getZsize() < 1.0E-7) return List.of();
        Predicate<Entity> filter = source == null ? EntitySelector.CAN_BE_COLLIDED_WITH
                : EntitySelector.NO_SPECTATORS.and(source::canCollideWith);
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity entity : getEntities(source, box.inflate(1.0E-7), filter)) shapes.add(Shapes.create(entity.getBoundingBox()));
        return shapes;
    }

    /** No entity that blocks building overlaps the shape. */
    @Override
    public boolean isUnobstructed(Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity entity : getEntities(except, shape.bounds())) {
            if (!entity.isRemoved() && entity.blocksBuilding && (except == null || !entity.isPassengerOfSameVehicle(except))
                    && Shapes.joinIsNotEmpty(shape, Shapes.create(entity.getBoundingBox()), BooleanOp.AND)) {
                return false;
            }
        }
        return true;
    }

    public boolean shouldTickDeath(Entity entity) {
        return true;
    }

    /** Only a client level connected to a server can send packets. */
    public void sendPacketToServer(Packet<?> packet) {
        throw new UnsupportedOperationException("Can't send packets to server unless you're on the client.");
    }

    // Left to the concrete level.

    public abstract ChunkSource getChunkSource();

    protected abstract LevelEntityGetter<Entity> getEntities();

    public abstract Entity getEntity(int id);

    public Entity getEntity(UUID uuid) {
        return getEntities().get(uuid);
    }

    public abstract Collection<EnderDragonPart> dragonParts();

    public abstract List<? extends Player> players();

    public abstract int getSeaLevel();

    public abstract Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);

    public abstract FeatureFlagSet enabledFeatures();

    public abstract TickRateManager tickRateManager();

    public abstract Scoreboard getScoreboard();

    public abstract RecipeAccess recipeAccess();

    public abstract ClockManager clockManager();

    public abstract EnvironmentAttributeSystem environmentAttributes();

    public abstract PotionBrewing potionBrewing();

    public abstract FuelValues fuelValues();

    public abstract MapItemSavedData getMapData(MapId id);

    public abstract void setRespawnData(LevelData.RespawnData data);

    public abstract LevelData.RespawnData getRespawnData();

    public abstract String gatherChunkSourceStats();

    public abstract LevelTickAccess<Block> getBlockTicks();

    public abstract LevelTickAccess<Fluid> getFluidTicks();

    public abstract void sendBlockUpdated(BlockPos pos, BlockState old, BlockState current, int flags);

    public abstract void destroyBlockProgress(int breakerId, BlockPos pos, int progress);

    public abstract void levelEvent(Entity source, int type, BlockPos pos, int data);

    public abstract void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context);

    public abstract void playSeededSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound,
                                         SoundSource source, float volume, float pitch, long seed);

    public abstract void playSeededSound(Entity except, Entity emitter, Holder<SoundEvent> sound, SoundSource source,
                                         float volume, float pitch, long seed);

    public abstract void explode(Entity source, DamageSource damage, ExplosionDamageCalculator calculator, double x,
                                 double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                                 ParticleOptions smallParticle, ParticleOptions largeParticle,
                                 WeightedList<ExplosionParticleInfo> blockParticles, Holder<SoundEvent> sound);

    @Override
    public abstract BlockState getBlockState(BlockPos pos);

    @Override
    public abstract FluidState getFluidState(BlockPos pos);

    /** What an explosion breaks. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
