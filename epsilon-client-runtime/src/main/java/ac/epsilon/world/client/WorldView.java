/*
 * Presents a State snapshot as a Minecraft Level so that native game code can run against it.
 * Block and fluid reads go through ChunkView wrappers over the world's columns, which are created
 * on first access. Entities become actors only when asked for (the local player, remote players,
 * modeled entities) and are kept in maps keyed by entity id. After any creation, restoreRiding
 * applies leashes and riding links, and the constructingActors counter delays that until the
 * outermost creation has finished. save writes the player, riding changes, entities and blocks
 * back into the state. Sounds, events, explosions and scheduled ticks emitted by native code are
 * dropped, and only paddle packets are recorded.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.GenericEntity;
import ac.epsilon.entity.ModeledEntity;
import ac.epsilon.entity.Remote;
import ac.epsilon.entity.Riding;
import ac.epsilon.inventory.Item;
import ac.epsilon.inventory.client.VanillaItems;
import ac.epsilon.player.Paddle;
import ac.epsilon.player.State;
import ac.epsilon.sim.Body;
import ac.epsilon.world.World;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientRecipeContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ExplosionParticleInfo;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPaddleBoatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * The constructor copies difficulty, hardcore, flat and debug flags, seed, game time, rain and
 * thunder from the snapshot. Borders, scoreboard, biomes and entities are read from state when
 * first requested.
 */
final class WorldView extends Level {
    final State state;

    /**
     * Created on first use by {@link #player()}.
     */
    private Actor player;
    /**
     * Converts between snapshot Items and native ItemStacks for stack and own, and is passed to
     * the local Actor.
     */
    private final VanillaItems.View items;

    /**
     * While set, successful block changes are recorded as predictions.
     */
    boolean predicting;

    private final Chunks chunks = new Chunks();
    private final EntityView entityGetter;
    /**
     * Filled by remote(id) and never pruned here, so an actor stays cached for this view's
     * lifetime even after its snapshot is gone.
     */
    private final Map<Integer, RemoteActor> remotePlayers = new HashMap<>();
    /**
     * Starts as the immutable empty map and is replaced by a HashMap on the first insert in
     * modeled(id), so nothing else may put into it before then.
     */
    private Map<Integer, ModeledActor> modeled = Map.of();
    /**
     * Generic actors whose snapshot carries a leash, queued by modeled(id) and drained by
     * restoreRiding only when no actor is under construction.
     */
    private ArrayDeque<GenericActor> pendingLeashes;

    /**
     * Native stacks handed out per item, and the reverse mapping that {@link #own} uses to write
     * stack changes back to the owning item.
     */
    private final Map<Item, ItemStack> nativeItems = new IdentityHashMap<>();
    private final Map<ItemStack, Item> ownedItems = new IdentityHashMap<>();
    /**
     * Identities of attached entities by id, used by identity(Entity) when the entity is the live
     * actor for its id.
     */
    private final Map<Integer, Entities.Identity> identities;
    /**
     * Both directions of the placeholder mapping built by referenced(). They start immutable and
     * empty, and each is swapped for a mutable map on its first insert.
     */
    private Map<Entity, Entities.Identity> detachedIdentities = Map.of();
    private Map<Entities.Identity, Entity> detachedHolders = Map.of();
    /**
     * The Riding value last applied to actors. restoreRiding compares it by reference to skip
     * reapplying, and saveRiding replaces it after writing passengers back.
     */
    private Riding importedRiding = Riding.EMPTY;
    /**
     * Both id lists are built once from entityOrder on first use and are not rebuilt if the
     * state's entities change later.
     */
    private List<Integer> dragons;
    private List<Integer> collidables;
    /**
     * Depth of nested actor construction. While it is nonzero, restoreRiding returns at once, so
     * leashes and riding are applied by the outermost caller after every actor it needs exists.
     */
    private int constructingActors;

    private final WorldBindings bindings;
    /**
     * Stays null until getWorldBorder builds a native border. Until then, isWithinBorder asks the
     * snapshot border directly.
     */
    private WorldBorder border;
    private final TickRateManager tickRate;
    private Scoreboard scoreboard;
    private EnvironmentAttributeSystem environment;

    WorldView(State state, VanillaItems.View items, WorldBindings bindings) {
        // Uses the entity order from bindings.entities(state) when the caller supplies none.
        this(state, items, bindings, new EntityView.Order(state, bindings.entities(state)));
    }

    WorldView(State state, VanillaItems.View items, WorldBindings bindings, EntityView.Order order) {
        // The dimension is resolved here because the private constructor's super call needs its
        // key, registries and holder before any field can be set.
        this(state, items, bindings, order, bindings.dimension(state, items));
    }

    private WorldView(
        State state,
        VanillaItems.View items,
        WorldBindings bindings,
        EntityView.Order order,
        WorldBindings.Dimension dimension
    ) {
        super(
            new ClientLevel.ClientLevelData(
                Difficulty.byName(state.world.difficulty),
                state.world.hardcore,
                state.world.dimension().flat()
            ),
            dimension.key(),
            dimension.registries(),
            dimension.holder(),
            true,
            state.world.dimension().debug(),
            state.world.dimension().seed(),
            1_000_000
        );
        this.state = state;
        this.identities = state.entities.identities();
        this.bindings = bindings;
        this.items = items;
        tickRate = new Ticks(state.world);
        ((ClientLevel.ClientLevelData) levelData).setGameTime(state.world.gameTime);
        setRainLevel(state.world.rain);
        setThunderLevel(state.world.thunder);
        // Created last because EntityView receives this level, after state, bindings and items
        // have been assigned.
        entityGetter = new EntityView(this, order);
    }

    /**
     * TickRateManager whose protected fields are overwritten from the world snapshot, so native
     * tick checks see the recorded rate, frozen state and remaining frozen ticks.
     */
    private static final class Ticks extends TickRateManager {
        private Ticks(World world) {
            tickrate = world.tickRate();
            nanosecondsPerTick = world.nanosecondsPerTick();
            isFrozen = world.frozen();
            frozenTicksToRun = world.ticksToRun();
            runGameElements = world.runsNormally();
        }
    }

    /**
     * Builds the local Actor once, with the construction counter raised so that restoreRiding
     * calls nested inside construction return early. The actor is tracked by the entity view only
     * when the snapshot has a local player.
     */
    Actor player() {
        if (player == null) {
            constructingActors++;
            try {
                player = new Actor(this, items);
                if (state.entities.hasLocalPlayer()) {
                    entityGetter.track(player);
                }
            } finally {
                constructingActors--;
            }
        }
        // Runs on every call, not only after creation, so a riding value replaced in state is
        // applied on the next access.
        restoreRiding();
        return player;
    }

    /**
     * Clearing both item maps makes later stack() calls copy fresh from the current Items instead
     * of returning stacks tied to stale ones. Equipment is restored on every actor that exists,
     * and riding is reapplied if it changed.
     */
    void restorePlayer() {
        nativeItems.clear();
        ownedItems.clear();
        if (player != null) {
            player.restore();
        }
        remotePlayers.values().forEach(RemoteActor::restoreEquipment);
        for (ModeledActor actor : modeled.values()) {
            if (actor instanceof GenericActor generic) {
                generic.restoreEquipment();
            }
        }
        restoreRiding();
    }

    /**
     * Returns one native copy per Item instance, compared by identity, so repeated calls with the
     * same item give the same ItemStack. The reverse entry lets own() write native changes back.
     * Empty items map to ItemStack.EMPTY and are not recorded.
     */
    ItemStack stack(Item item) {
        if (item.empty()) {
            return ItemStack.EMPTY;
        }
        return nativeItems.computeIfAbsent(item, original -> {
            ItemStack stack = items.copy(original);
            ownedItems.put(stack, original);
            return stack;
        });
    }

    /**
     * For a stack handed out by stack() or adopted earlier, a copy of its current contents
     * replaces the owning Item's value and that Item is returned. Otherwise the factory wraps a
     * copy in a new Item. That item is recorded unless it is Item.EMPTY, so a later own() of the
     * same stack updates it instead of creating another.
     */
    Item own(ItemStack stack) {
        Item original = ownedItems.get(stack);
        if (original != null) {
            original.replaceValue(items.stack(stack.copy()));
            return original;
        }
        Item item = state.itemFactory.create(items.stack(stack.copy()));
        if (item != Item.EMPTY) {
            ownedItems.put(stack, item);
        }
        return item;
    }

    /**
     * Returns null when the snapshot has no remote player with this id. Otherwise the actor is
     * cached before tracking, and created at most once per id.
     */
    RemoteActor remote(int id) {
        Remote snapshot = state.entities.players.get(id);
        if (snapshot == null) {
            return null;
        }
        RemoteActor remote = remotePlayers.get(id);
        if (remote == null) {
            constructingActors++;
            try {
                remote = new RemoteActor(this, snapshot);
                remotePlayers.put(id, remote);
                entityGetter.track(remote);
            } finally {
                constructingActors--;
            }
        }
        restoreRiding();
        return remote;
    }

    RemoteActor camera(Remote target) {
        // Reference comparison: only the snapshot currently stored for this id reuses the tracked
        // actor.
        if (state.entities.players.get(target.id) == target) {
            return remote(target.id);
        }
        // Any other snapshot gets a throwaway actor that is kept in no map and marked DISCARDED,
        // so existingActor never returns it.
        RemoteActor actor = new RemoteActor(this, target);
        actor.setRemoved(Entity.RemovalReason.DISCARDED);
        return actor;
    }

    /**
     * Same rule as the remote camera. An untracked generic actor restores its leash immediately
     * because it never enters pendingLeashes.
     */
    Entity camera(ModeledEntity target) {
        if (state.entities.modeled(target.id()) == target) {
            return modeled(target.id()).entity();
        }
        ModeledActor actor = ModeledActor.create(this, target);
        if (actor instanceof GenericActor generic) {
            generic.restoreLeash();
        }
        actor.entity().setRemoved(Entity.RemovalReason.DISCARDED);
        return actor.entity();
    }

    /**
     * Returns null when the snapshot has no modeled entity with this id. GenericActor.take is
     * tried first for generic snapshots, and ModeledActor.create is used when it yields nothing.
     * Leashed generic snapshots are queued so that their holder can be resolved after construction
     * ends.
     */
    ModeledActor modeled(int id) {
        ModeledEntity snapshot = state.entities.modeled(id);
        if (snapshot == null) {
            return null;
        }
        ModeledActor actor = modeled.get(id);
        if (actor == null) {
            constructingActors++;
            try {
                actor = snapshot instanceof GenericEntity generic ? GenericActor.take(this, generic) : null;
                if (actor == null) {
                    actor = ModeledActor.create(this, snapshot);
                }
                if (modeled.isEmpty()) {
                    modeled = new HashMap<>();
                }
                modeled.put(id, actor);
                entityGetter.track(actor.entity());
                if (snapshot instanceof GenericEntity leashed && leashed.leash != null) {
                    if (pendingLeashes == null) {
                        pendingLeashes = new ArrayDeque<>();
                    }
                    pendingLeashes.addLast((GenericActor) actor);
                }
            } finally {
                constructingActors--;
            }
        }
        restoreRiding();
        return actor;
    }

    /**
     * Does nothing while construction depth is nonzero. Otherwise it drains queued leashes, then
     * applies the state's riding if it is not the value already imported.
     */
    private void restoreRiding() {
        Riding riding = state.entities.riding;
        if (constructingActors != 0) {
            return;
        }

        if (pendingLeashes != null && !pendingLeashes.isEmpty()) {
            constructingActors++;
            try {
                // New leashed actors created while resolving a holder are appended to the same
                // deque. Their own restoreRiding returns early, so this loop picks them up before
                // it ends.
                while (!pendingLeashes.isEmpty()) {
                    pendingLeashes.removeFirst().restoreLeash();
                }
            } finally {
                constructingActors--;
            }
        }

        // Reference equality: a Riding rebuilt with identical content is still reapplied.
        if (importedRiding == riding) {
            return;
        }

        constructingActors++;
        try {
            Set<Integer> participants = riding.participants();
            // Creates every participant first, so the lookups below find actors instead of nulls.
            for (int id : participants) {
                actor(id);
            }

            // Links are cleared on every existing actor, not only on participants, so an actor
            // that left the riding graph ends up detached.
            if (player != null) {
                EntityState.riding(player, null, List.of());
            }
            for (RemoteActor actor : remotePlayers.values()) {
                EntityState.riding(actor, null, List.of());
            }
            for (ModeledActor actor : modeled.values()) {
                EntityState.riding(actor.entity(), null, List.of());
            }

            for (int id : participants) {
                Entity actor = existingActor(id);
                if (actor == null) {
                    continue;
                }
                // Vehicles and passengers that have no actor, for example because their snapshot
                // is missing, are skipped rather than failing.
                Integer vehicle = riding.vehicle(id);
                List<Entity> passengers = new ArrayList<>();
                for (int passenger : riding.passengers(id)) {
                    Entity resolved = existingActor(passenger);
                    if (resolved != null) {
                        passengers.add(resolved);
                    }
                }
                EntityState.riding(actor, vehicle == null ? null : existingActor(vehicle), passengers);
            }

            // Recorded only after all links are set, so an exception here leaves the old value and
            // the next call retries.
            importedRiding = riding;
        } finally {
            constructingActors--;
        }
        // Creating participants may have queued leashes while the counter was raised. This second
        // pass drains them, and its riding step returns early because importedRiding now matches.
        if (pendingLeashes != null && !pendingLeashes.isEmpty()) {
            restoreRiding();
        }
    }

    /**
     * An entity counts as attached only if it is the exact instance existingActor returns for its
     * id. Any other entity must be a placeholder from referenced(). An entity registered by
     * neither path makes this throw.
     */
    Entities.Identity identity(Entity entity) {
        Entities.Identity identity = existingActor(entity.getId()) == entity
            ? identities.get(entity.getId())
            : detachedIdentities.get(entity);
        if (identity == null) {
            throw new IllegalStateException("entity reference escaped the candidate entity view");
        }
        return identity;
    }

    /**
     * Returns the live actor when the identity still matches the state's current identity for its
     * id. Otherwise it returns a cached, discarded placeholder: a RemoteActor with an empty name
     * for "minecraft:player", or a Marker carrying the id and UUID for any other type. Caching
     * gives one placeholder per identity, and the reverse entry lets identity() map it back.
     */
    Entity referenced(Entities.Identity identity) {
        if (identity.equals(state.entities.identity(identity.id()))) {
            Entity present = actor(identity.id());
            if (present != null) {
                return present;
            }
        }
        if (detachedHolders.isEmpty()) {
            detachedHolders = new HashMap<>();
        }
        return detachedHolders.computeIfAbsent(identity, key -> {
            Entity entity;
            if (key.type().equals("minecraft:player")) {
                entity = new RemoteActor(this, new Remote(key.id(), key.uuid(), "", state.itemFactory.client()));
            } else {
                entity = new Marker(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("marker")), this);
                entity.setId(key.id());
                entity.setUUID(key.uuid());
            }
            entity.setRemoved(Entity.RemovalReason.DISCARDED);
            if (detachedIdentities.isEmpty()) {
                detachedIdentities = new IdentityHashMap<>();
            }
            detachedIdentities.put(entity, key);
            return entity;
        });
    }

    /**
     * Lookup only, it never creates an actor. For the local player's id it returns the player
     * field, which is null until player() has run.
     */
    Entity existingActor(int id) {
        if (state.entities.hasLocalPlayer() && id == state.interaction.entityId) {
            return player;
        }
        Entity remote = remotePlayers.get(id);
        if (remote != null) {
            return remote;
        }
        ModeledActor actor = modeled.get(id);
        return actor == null ? null : actor.entity();
    }

    /**
     * Uses the live actor's box when one exists. Otherwise it computes the box from the snapshot
     * without creating an actor, so collision checks don't build entities.
     */
    AABB bounds(int id) {
        Entity actor = existingActor(id);
        if (actor != null) {
            return actor.getBoundingBox();
        }
        if (state.entities.hasLocalPlayer() && id == state.interaction.entityId) {
            return localBox();
        }
        Remote remote = state.entities.players.get(id);
        if (remote != null) {
            return BlockView.box(remote, RemoteActor.vector(remote.position));
        }
        return ModeledActor.box(state.entities.modeled(id));
    }

    private AABB localBox() {
        Body body = state.body;
        // Maps the body pose to Pose by enum name, so each body pose name must match a Pose
        // constant or valueOf throws.
        return Actor.dimensions(Pose.valueOf(body.pose.name())).makeBoundingBox(body.x, body.y, body.z);
    }

    AABB fluidInteractionBox(AABB box) {
        // Returns the box itself only when it touches fluid and every column it needs is loaded. A
        // null box, or a box over a missing column, gives null.
        return box != null && hasFluidAndLoaded(box) ? box : null;
    }

    /**
     * Creates actors on demand, checking the local player first, then remote players, then modeled
     * entities. Returns null when the id matches none of them.
     */
    Entity actor(int id) {
        if (state.entities.hasLocalPlayer() && id == state.interaction.entityId) {
            return player();
        }
        RemoteActor remote = remote(id);
        if (remote != null) {
            return remote;
        }
        ModeledActor actor = modeled(id);
        return actor == null ? null : actor.entity();
    }

    /**
     * The player is saved before the other entities, and riding and entities before blocks.
     */
    void save() {
        if (player != null) {
            player.save();
        }
        saveEntities();
        saveBlocks();
    }

    /**
     * Parks only generic actors that native code has not removed.
     */
    void parkEntities() {
        for (ModeledActor actor : modeled.values()) {
            if (actor instanceof GenericActor generic && !generic.entity.isRemoved()) {
                generic.park();
            }
        }
    }

    void saveEntities() {
        // Riding is saved first, so passenger changes are taken from the native vehicles before
        // the entities are written back.
        saveRiding();
        remotePlayers.forEach((id, remote) -> {
            remote.save();
            // An actor removed by native code removes its entity from the state, keyed by the same
            // id.
            if (remote.isRemoved()) {
                state.entities.remove(id);
            }
        });
        modeled.forEach((id, actor) -> {
            actor.save();
            if (actor.entity().isRemoved()) {
                state.entities.remove(id);
            }
        });
    }

    /**
     * Writes native passenger changes back into the riding graph. Only vehicles that had
     * passengers when riding was imported are checked. Unresolved previous passengers keep their
     * place, resolved ones stay only if still riding, and new ones are appended. For example, with
     * previous [3,5,9], no actor for 5, and current [9,12], known is [3,9]; 3 is dropped, 5 and 9
     * kept, 12 appended, giving [5,9,12].
     */
    private void saveRiding() {
        if (importedRiding.isEmpty()) {
            return;
        }

        Map<Integer, List<Integer>> changed = null;
        for (int id : importedRiding.participants()) {
            Entity vehicle = existingActor(id);
            List<Integer> previous = importedRiding.passengers(id);
            if (vehicle == null || previous.isEmpty()) {
                continue;
            }

            List<Integer> current = vehicle.getPassengers().stream().map(Entity::getId).toList();
            List<Integer> known = previous.stream().filter(passenger -> existingActor(passenger) != null).toList();
            if (known.equals(current)) {
                continue;
            }

            List<Integer> retained;
            // When every previous passenger has an actor, the native list is complete and replaces
            // the old one unchanged.
            if (known.size() == previous.size()) {
                retained = current;
            } else {
                retained = new ArrayList<>();
                for (int passenger : previous) {
                    if (existingActor(passenger) == null || current.contains(passenger)) {
                        retained.add(passenger);
                    }
                }
                for (int passenger : current) {
                    if (!previous.contains(passenger)) {
                        retained.add(passenger);
                    }
                }
            }

            if (changed == null) {
                changed = new HashMap<>();
            }
            changed.put(id, retained);
        }

        if (changed != null) {
            // Both fields take the new value, so the next restoreRiding sees it as already
            // imported and does not reapply it.
            state.entities.riding = state.entities.riding.importPassengers(changed);
            importedRiding = state.entities.riding;
        }
    }

    /**
     * Only columns that were viewed during this run have a ChunkView, so untouched chunks are
     * never rewritten.
     */
    void saveBlocks() {
        chunks.loaded.values().forEach(ChunkView::save);
    }

    /**
     * Returns false as soon as any column in range is missing, even if fluid was already found, so
     * the whole range is scanned without stopping at the first fluid. The x and z ranges gain one
     * block on each side. For example, minX 15.5 gives floor 15, minus 1 is 14, which is section
     * 0, and maxX 16.2 gives ceil 17, which is section 1, so x sections 0 and 1 are checked.
     */
    boolean hasFluidAndLoaded(AABB box) {
        int x0 = SectionPos.blockToSectionCoord(Mth.floor(box.minX) - 1);
        int x1 = SectionPos.blockToSectionCoord(Mth.ceil(box.maxX));
        int y0 = SectionPos.blockToSectionCoord(Mth.floor(box.minY));
        int y1 = SectionPos.blockToSectionCoord(Mth.ceil(box.maxY) - 1);
        int z0 = SectionPos.blockToSectionCoord(Mth.floor(box.minZ) - 1);
        int z1 = SectionPos.blockToSectionCoord(Mth.ceil(box.maxZ));
        boolean fluid = false;
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                ChunkView chunk = chunks.view(x, z);
                if (chunk == null) {
                    return false;
                }
                for (int y = y0; y <= y1; y++) {
                    fluid |= chunk.hasFluid(y);
                }
            }
        }
        return fluid;
    }

    void load(BlockEntity entity, World.BlockData data) {
        // Data recorded for another block entity type is ignored, leaving the entity unchanged.
        if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).toString().equals(data.type())) {
            return;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(data.tag()));
        try {
            // A null tag leaves the entity as it was. The wrapping buffer is released in every
            // case.
            CompoundTag tag = buffer.readNbt();
            if (tag != null) {
                entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
            }
        } finally {
            buffer.release();
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions outside the height range, or in a column the snapshot lacks, read as VOID_AIR.
        // The arithmetic shift floors negatives, so block x -1 maps to chunk -1.
        if (!isInValidBounds(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        ChunkView chunk = chunks.view(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.VOID_AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Follows the same fallback rules as getBlockState, with empty fluid in place of void air.
        if (!isInValidBounds(pos)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        ChunkView chunk = chunks.view(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Fluids.EMPTY.defaultFluidState() : chunk.getFluidState(pos);
    }

    @Override
    public BlockGetter getChunkForCollisions(int x, int z) {
        // Returns null when the snapshot has no column here.
        return chunks.view(x, z);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState block, int flags, int limit) {
        // The old state is read before super.setBlock so the prediction can record what was
        // replaced.
        BlockState old = getBlockState(pos);
        boolean changed = super.setBlock(pos, block, flags, limit);
        if (changed && predicting) {
            // Copies the actor's position into the body, so each prediction stores where the
            // player stood. This creates the player actor if it does not exist.
            state.body.setPos(player().getX(), player().getY(), player().getZ());
            state.predictions.changed(pos.getX(), pos.getY(), pos.getZ(), Block.getId(old), state.body);
        }
        return changed;
    }

    @Override
    public void sendPacketToServer(Packet<?> packet) {
        // Paddle input is recorded in the state; any other packet from native code is an error.
        if (packet instanceof ServerboundPaddleBoatPacket paddle) {
            // state.paddled holds an immutable list, so it is rebuilt with the new entry instead
            // of being appended in place.
            List<Paddle> paddled = new ArrayList<>(state.paddled);
            paddled.add(new Paddle(paddle.getLeft(), paddle.getRight()));
            state.paddled = List.copyOf(paddled);
            return;
        }
        throw new IllegalStateException("a native callback sent " + packet.type());
    }

    @Override
    public ChunkSource getChunkSource() {
        return chunks;
    }

    boolean isWithinBorder(BlockPos pos) {
        // Once getWorldBorder has built a native border, that object decides, including any change
        // native code made to it.
        return border == null ? state.world.border.contains(pos.getX(), pos.getZ()) : border.isWithinBounds(pos);
    }

    @Override
    public WorldBorder getWorldBorder() {
        // Built once from the snapshot border. Later changes to the snapshot are not reflected in
        // it.
        if (border == null) {
            WorldBorder created = new WorldBorder();
            created.setCenter(state.world.border.x(), state.world.border.z());
            created.setAbsoluteMaxSize(state.world.border.limit());
            created.setSize(state.world.border.sizeAt(0.0F));
            border = created;
        }
        return border;
    }

    @Override
    public int getSeaLevel() {
        return state.world.dimension().seaLevel();
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        // Every position gets plains. This also serves as the fallback for unrecorded biomes and
        // empty chunks.
        return registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        int id = state.world.biome(x, y, z);
        // An id of -1 means no biome was recorded. Any other id must exist in the biome registry,
        // or orElseThrow fails.
        return id == -1
            ? getUncachedNoiseBiome(x, y, z)
            : registryAccess().lookupOrThrow(Registries.BIOME).get(id).orElseThrow();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        // Feature names are parsed again on every call, and potionBrewing and fuelValues each call
        // this.
        return FeatureFlags.REGISTRY.fromNames(state.world.features.stream().map(Identifier::parse).toList());
    }

    @Override
    public List<? extends Player> players() {
        // Follows the snapshot's entity order and keeps only entities the getter resolves to a
        // Player.
        return state.entities.entityOrder.stream()
            .map(entityGetter::get)
            .filter(Player.class::isInstance)
            .map(Player.class::cast)
            .toList();
    }

    @Override
    public List<Entity> getPushableEntities(Entity pusher, AABB box) {
        // Only the local player can be pushed here. When no actor exists yet and the body box
        // misses the area, it returns early without building one.
        if (player == null && !localBox().intersects(box)) {
            return List.of();
        }
        Actor local = player();
        return local != pusher
            && local.getBoundingBox().intersects(box)
            && EntitySelector.pushableBy(pusher).test(local)
            ? List.of(local)
            : List.of();
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> selector) {
        // Dragon parts are not in the entity getter, so the vanilla search is skipped only when no
        // dragons exist and nothing tracked intersects the box.
        return dragons().isEmpty() && !entityGetter.intersects(except, box)
            ? new ArrayList<>()
            : super.getEntities(except, box, selector);
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity source, AABB area) {
        // Only run the vanilla lookup when the source widens collisions or a collidable entity
        // reaches the inspected area.
        if (source != null && EntityClasses.widensCollisions(source)
            || collidableReaches(area.inflate(1.0E-7))) {
            return super.getEntityCollisions(source, area);
        }
        return List.of();
    }

    /**
     * The list of collidable generic entities is built once from entityOrder. bounds(id) is used
     * so that checking reach never creates actors.
     */
    private boolean collidableReaches(AABB area) {
        if (collidables == null) {
            collidables = new ArrayList<>();
            for (int id : state.entities.entityOrder) {
                if (state.entities.modeled(id) instanceof GenericEntity entity
                    && EntityClasses.collidable(entity.type, () -> this)) {
                    collidables.add(id);
                }
            }
        }
        for (int id : collidables) {
            if (bounds(id).intersects(area)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected LevelEntityGetter<Entity> getEntities() {
        return entityGetter;
    }

    @Override
    public Entity getEntity(int id) {
        return entityGetter.get(id);
    }

    /**
     * Falls back to dragon parts, which getEntity cannot resolve because they are not tracked by
     * id.
     */
    Entity picked(int id) {
        Entity entity = getEntity(id);
        if (entity != null) {
            return entity;
        }
        for (EnderDragonPart part : dragonParts()) {
            if (part.getId() == id) {
                return part;
            }
        }
        return null;
    }

    @Override
    public boolean shouldTickDeath(Entity entity) {
        // Uses chessboard distance in chunks. For example, an entity 3 chunks east and 5 north of
        // the player is at distance 5 and ticks when simulationDistance is at least 5.
        return entity.chunkPosition().getChessboardDistance(player().chunkPosition()) <= state.world.simulationDistance;
    }

    @Override
    public Collection<EnderDragonPart> dragonParts() {
        // actor(id) creates dragon actors on demand. Dragons that native code removed contribute
        // no parts.
        List<Integer> dragons = dragons();
        if (dragons.isEmpty()) {
            return List.of();
        }
        List<EnderDragonPart> parts = new ArrayList<>();
        for (int id : dragons) {
            if (actor(id) instanceof EnderDragon dragon && !dragon.isRemoved()) {
                parts.addAll(List.of(dragon.getSubEntities()));
            }
        }
        return parts;
    }

    private List<Integer> dragons() {
        if (dragons == null) {
            dragons = new ArrayList<>();
            for (int id : state.entities.entityOrder) {
                if (state.entities.modeled(id) instanceof GenericEntity entity && entity.kind instanceof GenericEntity.DragonFlight) {
                    dragons.add(id);
                }
            }
        }
        return dragons;
    }

    @Override
    public TickRateManager tickRateManager() {
        return tickRate;
    }

    @Override
    public Scoreboard getScoreboard() {
        if (scoreboard == null) {
            // Built once from the state's entities on first request.
            scoreboard = bindings.scoreboard(state.entities);
        }
        return scoreboard;
    }

    @Override
    public RecipeAccess recipeAccess() {
        // Returns a new container with no recipes on each call.
        return new ClientRecipeContainer(Map.of(), SelectableRecipe.SingleInputSet.empty());
    }

    @Override
    public ClockManager clockManager() {
        // Each clock's time is looked up in the snapshot by its registered name.
        return clock -> state.world.clocks.time(clock.getRegisteredName());
    }

    @Override
    public EnvironmentAttributeSystem environmentAttributes() {
        if (environment == null) {
            environment = EnvironmentAttributeSystem.builder().addDefaultLayers(this).build();
        }
        return environment;
    }

    @Override
    public PotionBrewing potionBrewing() {
        return PotionBrewing.bootstrap(enabledFeatures());
    }

    @Override
    public FuelValues fuelValues() {
        return FuelValues.vanillaBurnTimes(registryAccess(), enabledFeatures());
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        // No map data exists in this view, so every id gives null.
        return null;
    }

    @Override
    public void setRespawnData(LevelData.RespawnData data) {
        // Respawn data lives only in the level data built by the constructor and is not written to
        // state.
        levelData.setSpawn(data);
    }

    @Override
    public LevelData.RespawnData getRespawnData() {
        return levelData.getRespawnData();
    }

    @Override
    public String gatherChunkSourceStats() {
        return chunks.gatherStats();
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        // Scheduled block and fluid ticks are discarded.
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    /**
     * This and the following callbacks are accepted and dropped, so sounds, events, block updates
     * and explosions leave the state unchanged.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState current, int flags) {
    }

    @Override
    public void destroyBlockProgress(int id, BlockPos pos, int progress) {
    }

    @Override
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    @Override
    public void playSeededSound(
        Entity except,
        double x,
        double y,
        double z,
        Holder<SoundEvent> sound,
        SoundSource source,
        float volume,
        float pitch,
        long seed
    ) {
    }

    @Override
    public void playSeededSound(
        Entity except,
        Entity emitter,
        Holder<SoundEvent> sound,
        SoundSource source,
        float volume,
        float pitch,
        long seed
    ) {
    }

    @Override
    public void explode(
        Entity source,
        DamageSource damage,
        ExplosionDamageCalculator calculator,
        double x,
        double y,
        double z,
        float radius,
        boolean fire,
        Level.ExplosionInteraction interaction,
        ParticleOptions small,
        ParticleOptions large,
        WeightedList<ExplosionParticleInfo> blocks,
        Holder<SoundEvent> sound
    ) {
    }

    /**
     * ChunkSource over the snapshot's columns, caching one ChunkView per packed chunk position.
     */
    private final class Chunks extends ChunkSource {
        private final Map<Long, ChunkView> loaded = new HashMap<>();
        private LevelLightEngine light;

        private ChunkView view(int x, int z) {
            World.Column column = state.world.column(x, z);
            // When no column exists, nothing is cached, so a column that appears in state later
            // can still be viewed.
            return column == null
                ? null
                : loaded.computeIfAbsent(ChunkPos.pack(x, z), key -> new ChunkView(WorldView.this, column));
        }

        @Override
        public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
            // The requested status is ignored. A missing column gives null, or a fresh
            // EmptyLevelChunk with plains when required, and that chunk is not cached.
            ChunkView view = view(x, z);
            if (view != null) {
                return view.mutable();
            }
            return required ? new EmptyLevelChunk(WorldView.this, new ChunkPos(x, z), getUncachedNoiseBiome(0, 0, 0)) : null;
        }

        @Override
        public void tick(BooleanSupplier time, boolean tickChunks) {
        }

        @Override
        public String gatherStats() {
            return Integer.toString(loaded.size());
        }

        @Override
        public int getLoadedChunksCount() {
            return loaded.size();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            // Built once with block light on and sky light set by the dimension type.
            if (light == null) {
                light = new LevelLightEngine(this, true, dimensionType().hasSkyLight());
            }
            return light;
        }

        @Override
        public BlockGetter getLevel() {
            return WorldView.this;
        }
    }
}
