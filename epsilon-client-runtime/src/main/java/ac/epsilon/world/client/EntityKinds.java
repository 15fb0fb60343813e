/*
 * Copies the per-class runtime state of client entities into GenericEntity kind records and writes
 * it back. snapshot dispatches on the entity's concrete class and reads private fields through
 * VarHandles resolved once during static initialization. restore dispatches on the kind record,
 * writes the plain values, then calls bind, which sets the fields that point at other entities by
 * resolving saved identities or UUIDs through the WorldView. Enum values, block states and dragon
 * phases are stored by name or numeric id and mapped back on restore. A kind must be restored onto
 * an entity of the class that produced it, since restore casts the entity to that class.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.GenericEntity;
import ac.epsilon.sim.Vec3;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.ItemBasedSteering;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Reads and writes, through field handles, the runtime fields of specific entity classes that are not part of the
 * synched metadata.
 */
final class EntityKinds {

    private static final VarHandle PEEK = EntityState.field(Shulker.class, "currentPeekAmount", float.class);
    private static final VarHandle OLD_PEEK = EntityState.field(Shulker.class, "currentPeekAmountO", float.class);
    private static final VarHandle OLD_ATTACHMENT = EntityState.field(Shulker.class, "clientOldAttachPosition", BlockPos.class);
    private static final VarHandle TELEPORT_TICKS = EntityState.field(Shulker.class, "clientSideTeleportInterpolation", int.class);

    /**
     * These handles act on the flight-history object and the phase manager that the dragon holds,
     * not on the dragon itself, so get and set receive dragon.flightHistory or the manager.
     */
    private static final VarHandle SAMPLES = EntityState.field(DragonFlightHistory.class, "samples", DragonFlightHistory.Sample[].class);
    private static final VarHandle HISTORY_HEAD = EntityState.field(DragonFlightHistory.class, "head", int.class);
    private static final VarHandle CURRENT_PHASE = EntityState.field(EnderDragonPhaseManager.class, "currentPhase", DragonPhaseInstance.class);

    private static final VarHandle FALLING_STATE = EntityState.field(FallingBlockEntity.class, "blockState", BlockState.class);

    /**
     * These projectile handles serve every Projectile subclass case. OWNER and DEFLECTED_BY hold
     * entity references and are written only from bind; the boolean flags are written from
     * restore.
     */
    private static final VarHandle OWNER = EntityState.field(Projectile.class, "owner", EntityReference.class);
    private static final VarHandle LEFT_OWNER = EntityState.field(Projectile.class, "leftOwner", boolean.class);
    private static final VarHandle LEFT_OWNER_CHECKED = EntityState.field(Projectile.class, "leftOwnerChecked", boolean.class);
    private static final VarHandle SHOT = EntityState.field(Projectile.class, "hasBeenShot", boolean.class);
    private static final VarHandle DEFLECTED_BY = EntityState.field(Projectile.class, "lastDeflectedBy", Entity.class);
    private static final VarHandle ATTACHED_TO = EntityState.field(FireworkRocketEntity.class, "attachedToEntity", LivingEntity.class);

    /**
     * The four INPUT handles are only read, in boat(); restore sets the inputs through setInput
     * instead.
     */
    private static final VarHandle BOAT_STATUS = EntityState.field(AbstractBoat.class, "status", AbstractBoat.Status.class);
    private static final VarHandle BOAT_OLD_STATUS = EntityState.field(AbstractBoat.class, "oldStatus", AbstractBoat.Status.class);
    private static final VarHandle OUT_OF_CONTROL = EntityState.field(AbstractBoat.class, "outOfControlTicks", float.class);
    private static final VarHandle DELTA_ROTATION = EntityState.field(AbstractBoat.class, "deltaRotation", float.class);
    private static final VarHandle INPUT_LEFT = EntityState.field(AbstractBoat.class, "inputLeft", boolean.class);
    private static final VarHandle INPUT_RIGHT = EntityState.field(AbstractBoat.class, "inputRight", boolean.class);
    private static final VarHandle INPUT_UP = EntityState.field(AbstractBoat.class, "inputUp", boolean.class);
    private static final VarHandle INPUT_DOWN = EntityState.field(AbstractBoat.class, "inputDown", boolean.class);
    private static final VarHandle WATER_LEVEL = EntityState.field(AbstractBoat.class, "waterLevel", double.class);
    private static final VarHandle LAND_FRICTION = EntityState.field(AbstractBoat.class, "landFriction", float.class);
    private static final VarHandle LAST_YD = EntityState.field(AbstractBoat.class, "lastYd", double.class);

    /**
     * The horse handles are shared by the Horse and Camel kinds, since a Camel record nests a
     * Horse record.
     */
    private static final VarHandle HORSE_JUMP = EntityState.field(AbstractHorse.class, "playerJumpPendingScale", float.class);
    private static final VarHandle STAND_SLIDING = EntityState.field(AbstractHorse.class, "allowStandSliding", boolean.class);
    private static final VarHandle STAND_COUNTER = EntityState.field(AbstractHorse.class, "standCounter", int.class);
    private static final VarHandle STAND_ANIMATION = EntityState.field(AbstractHorse.class, "standAnim", float.class);
    private static final VarHandle OLD_STAND_ANIMATION = EntityState.field(AbstractHorse.class, "standAnimO", float.class);
    private static final VarHandle CAMEL_DASH = EntityState.field(Camel.class, "dashCooldown", int.class);
    private static final VarHandle NAUTILUS_JUMP = EntityState.field(AbstractNautilus.class, "playerJumpPendingScale", float.class);
    private static final VarHandle NAUTILUS_DASH = EntityState.field(AbstractNautilus.class, "dashCooldown", int.class);

    /**
     * Pig and Strider each own an ItemBasedSteering. BOOSTING and BOOST_TIME act on that steering
     * object, which is reached through the first two handles.
     */
    private static final VarHandle PIG_STEERING = EntityState.field(Pig.class, "steering", ItemBasedSteering.class);
    private static final VarHandle STRIDER_STEERING = EntityState.field(Strider.class, "steering", ItemBasedSteering.class);
    private static final VarHandle BOOSTING = EntityState.field(ItemBasedSteering.class, "boosting", boolean.class);
    private static final VarHandle BOOST_TIME = EntityState.field(ItemBasedSteering.class, "boostTime", int.class);

    private static final VarHandle HOOKED_IN = EntityState.field(FishingHook.class, "hookedIn", Entity.class);
    /**
     * The hook-state enum is nested and resolved by name, so it is typed only as Class. It must be
     * declared before CURRENT_STATE, because static initializers run top to bottom and
     * CURRENT_STATE passes it as the field type.
     */
    private static final Class<?> HOOK_STATE = EntityKinds.nested(FishingHook.class, "FishHookState");
    private static final VarHandle CURRENT_STATE = EntityState.field(FishingHook.class, "currentState", EntityKinds.HOOK_STATE);
    private static final VarHandle LIFE = EntityState.field(FishingHook.class, "life", int.class);
    private static final VarHandle OUT_OF_WATER = EntityState.field(FishingHook.class, "outOfWaterTime", int.class);
    private static final VarHandle BITING = EntityState.field(FishingHook.class, "biting", boolean.class);
    /**
     * BITE_RANDOM and SEED are used together to reach the AtomicLong inside the hook's random
     * source; see biteSeed.
     */
    private static final VarHandle BITE_RANDOM = EntityState.field(FishingHook.class, "syncronizedRandom", RandomSource.class);
    private static final VarHandle SEED = EntityState.field(LegacyRandomSource.class, "seed", AtomicLong.class);

    private EntityKinds() {
    }

    /** The class-owned runtime fields of {@code entity}, or {@code null} when it has none. */
    static GenericEntity.Kind snapshot(Entity entity, WorldView level) {
        // Case order matters here. A pattern switch rejects a case dominated by an earlier one, so
        // Camel, FishingHook, FireworkRocketEntity and AbstractHurtingProjectile must come before
        // AbstractHorse and Projectile. There is no case null, so a null entity throws
        // NullPointerException.
        return switch (entity) {
            case Shulker lid -> {
                // The previous attachment may be null. It is packed to a long with asLong and the
                // null is carried through, so restore can rebuild it with BlockPos.of.
                BlockPos attachment = (BlockPos) OLD_ATTACHMENT.get(lid);
                yield new GenericEntity.ShulkerLid(
                        (float) PEEK.get(lid),
                        (float) OLD_PEEK.get(lid),
                        attachment == null ? null : attachment.asLong(),
                        (int) TELEPORT_TICKS.get(lid));
            }
            case EnderDragon dragon -> EntityKinds.dragon(dragon);
            // The block state is stored as its numeric id from Block.getId and turned back into a
            // state with Block.stateById.
            case FallingBlockEntity falling ->
                    new GenericEntity.FallingBlock(Block.getId(falling.getBlockState()), falling.time);
            case AbstractHurtingProjectile projectile ->
                    new GenericEntity.HurtingProjectile(EntityKinds.projectile(projectile, level), projectile.accelerationPower);
            case FireworkRocketEntity rocket -> {
                // The attached entity is saved as a level identity, not as an object; bind
                // resolves it again on restore.
                Entity attached = (Entity) ATTACHED_TO.get(rocket);
                yield new GenericEntity.FireworkRocket(
                        EntityKinds.projectile(rocket, level), attached == null ? null : level.identity(attached));
            }
            case FishingHook hook -> {
                Entity hooked = (Entity) HOOKED_IN.get(hook);
                // The hook state is mapped onto GenericEntity.HookState by constant name, so
                // valueOf throws IllegalArgumentException if the two enums differ. The bite seed
                // is the current value of the random's AtomicLong.
                yield new GenericEntity.FishingHook(
                        EntityKinds.projectile(hook, level),
                        hooked == null ? null : level.identity(hooked),
                        GenericEntity.HookState.valueOf(((Enum<?>) CURRENT_STATE.get(hook)).name()),
                        (int) LIFE.get(hook),
                        (int) OUT_OF_WATER.get(hook),
                        (boolean) BITING.get(hook),
                        EntityKinds.biteSeed(hook).get());
            }
            // Any other projectile keeps only the common projectile fields, so its kind is a bare
            // GenericEntity.Projectile.
            case Projectile projectile -> EntityKinds.projectile(projectile, level);
            case AbstractBoat boat -> EntityKinds.boat(boat);
            case Camel camel -> new GenericEntity.Camel(EntityKinds.horse(camel), (int) CAMEL_DASH.get(camel));
            case AbstractHorse horse -> EntityKinds.horse(horse);
            case AbstractNautilus nautilus ->
                    new GenericEntity.Nautilus((float) NAUTILUS_JUMP.get(nautilus), (int) NAUTILUS_DASH.get(nautilus));
            // For Pig and Strider the steering object is read first, then its boost state is
            // copied.
            case Pig pig -> EntityKinds.boost((ItemBasedSteering) PIG_STEERING.get(pig));
            case Strider strider -> EntityKinds.boost((ItemBasedSteering) STRIDER_STEERING.get(strider));
            // Entities with no class-owned fields here give null, which restore and bind treat as
            // nothing to do.
            default -> null;
        };
    }

    /** Writes the fields {@code kind} carries onto {@code entity}, then binds what it references. */
    static void restore(Entity entity, GenericEntity.Kind kind, WorldView level) {
        // The kind chooses the case and the entity is cast to match it. A kind taken from one
        // entity class and applied to another throws ClassCastException.
        switch (kind) {
            case null -> {
            }
            case GenericEntity.ShulkerLid lid -> {
                PEEK.set(entity, lid.peek());
                OLD_PEEK.set(entity, lid.oldPeek());
                OLD_ATTACHMENT.set(entity, lid.oldAttachment() == null ? null : BlockPos.of(lid.oldAttachment()));
                TELEPORT_TICKS.set(entity, lid.teleportTicks());
            }
            case GenericEntity.DragonFlight flight -> EntityKinds.restore((EnderDragon) entity, flight);
            case GenericEntity.FallingBlock falling -> {
                // The state is written through the handle, while snapshot read it through
                // getBlockState.
                FALLING_STATE.set(entity, Block.stateById(falling.blockState()));
                ((FallingBlockEntity) entity).time = falling.time();
            }
            // Projectile restores write only the boolean flags; bind sets the owner and the
            // deflector afterwards.
            case GenericEntity.Projectile projectile -> EntityKinds.restore((Projectile) entity, projectile);
            case GenericEntity.HurtingProjectile projectile -> {
                EntityKinds.restore((Projectile) entity, projectile.projectile());
                ((AbstractHurtingProjectile) entity).accelerationPower = projectile.acceleration();
            }
            case GenericEntity.FireworkRocket rocket -> EntityKinds.restore((Projectile) entity, rocket.projectile());
            case GenericEntity.Boat boat -> EntityKinds.restore((AbstractBoat) entity, boat);
            case GenericEntity.Horse horse -> EntityKinds.restore((AbstractHorse) entity, horse);
            case GenericEntity.Camel camel -> {
                EntityKinds.restore((AbstractHorse) entity, camel.horse());
                CAMEL_DASH.set(entity, camel.dashCooldown());
            }
            case GenericEntity.Nautilus nautilus -> {
                NAUTILUS_JUMP.set(entity, nautilus.jumpPendingScale());
                NAUTILUS_DASH.set(entity, nautilus.dashCooldown());
            }
            // steering picks the Pig or Strider steering object to receive the boost values.
            case GenericEntity.Boost boost -> EntityKinds.restore(EntityKinds.steering(entity), boost);
            case GenericEntity.FishingHook saved -> {
                FishingHook hook = (FishingHook) entity;
                EntityKinds.restore(hook, saved.projectile());
                // CURRENT_STATE needs the live nested enum constant, which hookState finds by
                // name.
                CURRENT_STATE.set(hook, EntityKinds.hookState(saved.state()));
                LIFE.set(hook, saved.life());
                OUT_OF_WATER.set(hook, saved.outOfWaterTime());
                BITING.set(hook, saved.biting());
                // This sets the seed in place in the hook's existing AtomicLong instead of
                // replacing the random source, so later bite rolls continue from the saved seed.
                EntityKinds.biteSeed(hook).set(saved.biteSeed());
            }
        }
        // Binding runs last, after every plain field is written. It also runs for a null kind,
        // where it does nothing.
        EntityKinds.bind(entity, kind, level);
    }

    /** Rebinds the entity references the saved fields of {@code kind} hold. */
    static void bind(Entity entity, GenericEntity.Kind kind, WorldView level) {
        // Only the projectile-based kinds hold entity references; every other kind has an empty
        // body. The method is package-visible, so references can also be resolved against the
        // level apart from a full restore.
        switch (kind) {
            case null -> {
            }
            case GenericEntity.ShulkerLid lid -> {
            }
            case GenericEntity.DragonFlight flight -> {
            }
            case GenericEntity.FallingBlock falling -> {
            }
            case GenericEntity.Projectile projectile -> EntityKinds.bind((Projectile) entity, projectile, level);
            case GenericEntity.HurtingProjectile projectile ->
                    EntityKinds.bind((Projectile) entity, projectile.projectile(), level);
            case GenericEntity.FireworkRocket rocket -> {
                EntityKinds.bind((Projectile) entity, rocket.projectile(), level);
                // attachedTo gives null unless the identity resolves to a LivingEntity, so a
                // rocket may end up unattached.
                ATTACHED_TO.set(entity, EntityKinds.attachedTo(rocket.attachedTo(), level));
            }
            case GenericEntity.FishingHook hook -> {
                EntityKinds.bind((Projectile) entity, hook.projectile(), level);
                // A null saved identity clears hookedIn; otherwise the level resolves the identity
                // to an entity.
                HOOKED_IN.set(entity, hook.hookedIn() == null ? null : level.referenced(hook.hookedIn()));
            }
            case GenericEntity.Boat boat -> {
            }
            case GenericEntity.Horse horse -> {
            }
            case GenericEntity.Camel camel -> {
            }
            case GenericEntity.Nautilus nautilus -> {
            }
            case GenericEntity.Boost boost -> {
            }
        }
    }

    /**
     * The owner is rebuilt from the saved UUID alone with EntityReference.of, without a lookup in
     * the level. The deflector, by contrast, is resolved through level.referenced.
     */
    private static void bind(Projectile projectile, GenericEntity.Projectile saved, WorldView level) {
        UUID owner = saved.owner();
        OWNER.set(projectile, owner == null ? null : EntityReference.of(owner));
        DEFLECTED_BY.set(projectile, saved.deflectedBy() == null ? null : level.referenced(saved.deflectedBy()));
    }

    /** The living entity a rocket is attached to, or {@code null} when the identity resolves to none. */
    private static LivingEntity attachedTo(Entities.Identity identity, WorldView level) {
        // A null identity gives null. A resolved entity that is not a LivingEntity, including
        // null, also gives null.
        return identity != null && level.referenced(identity) instanceof LivingEntity living ? living : null;
    }

    private static GenericEntity.Boat boat(AbstractBoat boat) {
        // Boat statuses are saved by enum name, with null statuses kept as null.
        AbstractBoat.Status status = (AbstractBoat.Status) BOAT_STATUS.get(boat);
        AbstractBoat.Status oldStatus = (AbstractBoat.Status) BOAT_OLD_STATUS.get(boat);
        return new GenericEntity.Boat(
                status == null ? null : status.name(),
                oldStatus == null ? null : oldStatus.name(),
                (float) OUT_OF_CONTROL.get(boat),
                (float) DELTA_ROTATION.get(boat),
                (boolean) INPUT_LEFT.get(boat),
                (boolean) INPUT_RIGHT.get(boat),
                (boolean) INPUT_UP.get(boat),
                (boolean) INPUT_DOWN.get(boat),
                (double) WATER_LEVEL.get(boat),
                (float) LAND_FRICTION.get(boat),
                (double) LAST_YD.get(boat));
    }

    private static void restore(AbstractBoat entity, GenericEntity.Boat boat) {
        // valueOf throws IllegalArgumentException if a saved name matches no AbstractBoat.Status
        // constant.
        BOAT_STATUS.set(entity, boat.status() == null ? null : AbstractBoat.Status.valueOf(boat.status()));
        BOAT_OLD_STATUS.set(entity, boat.oldStatus() == null ? null : AbstractBoat.Status.valueOf(boat.oldStatus()));
        OUT_OF_CONTROL.set(entity, boat.outOfControlTicks());
        DELTA_ROTATION.set(entity, boat.deltaRotation());
        // The four inputs are written in one setInput call rather than through the INPUT handles.
        entity.setInput(boat.inputLeft(), boat.inputRight(), boat.inputUp(), boat.inputDown());
        WATER_LEVEL.set(entity, boat.waterLevel());
        LAND_FRICTION.set(entity, boat.landFriction());
        LAST_YD.set(entity, boat.lastYd());
    }

    private static GenericEntity.Horse horse(AbstractHorse horse) {
        return new GenericEntity.Horse(
                (float) HORSE_JUMP.get(horse),
                (boolean) STAND_SLIDING.get(horse),
                (int) STAND_COUNTER.get(horse),
                (float) STAND_ANIMATION.get(horse),
                (float) OLD_STAND_ANIMATION.get(horse));
    }

    private static void restore(AbstractHorse entity, GenericEntity.Horse horse) {
        HORSE_JUMP.set(entity, horse.jumpPendingScale());
        STAND_SLIDING.set(entity, horse.allowStandSliding());
        STAND_COUNTER.set(entity, horse.standCounter());
        STAND_ANIMATION.set(entity, horse.standAnimation());
        OLD_STAND_ANIMATION.set(entity, horse.oldStandAnimation());
    }

    private static ItemBasedSteering steering(Entity entity) {
        // Any entity that is not a Pig is cast to Strider. Only pass entities whose kind is a
        // Boost, which snapshot creates only for those two classes.
        return entity instanceof Pig pig
                ? (ItemBasedSteering) PIG_STEERING.get(pig)
                : (ItemBasedSteering) STRIDER_STEERING.get((Strider) entity);
    }

    private static GenericEntity.Boost boost(ItemBasedSteering steering) {
        return new GenericEntity.Boost((boolean) BOOSTING.get(steering), (int) BOOST_TIME.get(steering));
    }

    private static void restore(ItemBasedSteering steering, GenericEntity.Boost boost) {
        BOOSTING.set(steering, boost.boosting());
        BOOST_TIME.set(steering, boost.time());
    }

    /** The seed under the fishing hook's `RandomSource`. */
    private static AtomicLong biteSeed(FishingHook hook) {
        // The random source is cast to LegacyRandomSource, so any other RandomSource
        // implementation throws ClassCastException. The returned AtomicLong is the live one, so
        // callers read or change the hook's random directly.
        return (AtomicLong) SEED.get((LegacyRandomSource) BITE_RANDOM.get(hook));
    }

    /** Resolves the hook state enum constant by name. */
    private static Object hookState(GenericEntity.HookState state) {
        // This scans the nested enum's constants and compares names. A saved state whose name
        // matches no constant throws IllegalArgumentException carrying that name.
        for (Object constant : HOOK_STATE.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(state.name())) {
                return constant;
            }
        }
        throw new IllegalArgumentException(state.name());
    }

    private static Class<?> nested(Class<?> owner, String name) {
        try {
            // Binary names of nested classes use '$', so FishingHook with FishHookState yields
            // FishingHook$FishHookState. Passing false loads the class without running its
            // initializers. This runs during static initialization of EntityKinds, so a lookup
            // failure is rethrown as ExceptionInInitializerError.
            return Class.forName(owner.getName() + "$" + name, false, owner.getClassLoader());
        } catch (ClassNotFoundException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private static GenericEntity.DragonFlight dragon(EnderDragon dragon) {
        // The samples array is copied element by element into a list of the same length and order.
        // The head index is saved separately, alongside the list.
        DragonFlightHistory.Sample[] samples = (DragonFlightHistory.Sample[]) SAMPLES.get(dragon.flightHistory);
        List<GenericEntity.FlightSample> history = new ArrayList<>(samples.length);
        for (DragonFlightHistory.Sample sample : samples) {
            history.add(new GenericEntity.FlightSample(sample.y(), sample.yRot()));
        }
        // Each part keeps its current position, its xOld/yOld/zOld and xo/yo/zo coordinates, and
        // its bounding box from getBoundingBox.
        List<GenericEntity.Part> parts = new ArrayList<>();
        for (EnderDragonPart part : dragon.getSubEntities()) {
            AABB box = part.getBoundingBox();
            parts.add(new GenericEntity.Part(
                    RemoteActor.vector(part.position()),
                    new Vec3(part.xOld, part.yOld, part.zOld),
                    new Vec3(part.xo, part.yo, part.zo),
                    new ac.epsilon.sim.AABB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)));
        }
        return new GenericEntity.DragonFlight(
                history,
                (int) HISTORY_HEAD.get(dragon.flightHistory),
                dragon.getPhaseManager().getCurrentPhase().getPhase().getId(),
                parts);
    }

    private static void restore(EnderDragon dragon, GenericEntity.DragonFlight flight) {
        DragonFlightHistory.Sample[] samples = (DragonFlightHistory.Sample[]) SAMPLES.get(dragon.flightHistory);
        // The loop runs over the live array's length and indexes the saved list, so a saved
        // history shorter than the array throws IndexOutOfBoundsException. Samples are replaced
        // inside the existing array rather than swapping in a new array.
        for (int i = 0; i < samples.length; i++) {
            GenericEntity.FlightSample sample = flight.history().get(i);
            samples[i] = new DragonFlightHistory.Sample(sample.y(), sample.yRot());
        }
        HISTORY_HEAD.set(dragon.flightHistory, flight.head());
        EnderDragonPhaseManager manager = dragon.getPhaseManager();
        // The id is mapped back to a phase, the manager is asked for its instance of that phase,
        // and the instance is written straight into currentPhase through the handle.
        CURRENT_PHASE.set(manager, manager.getPhase(EnderDragonPhase.getById(flight.phase())));
        EnderDragonPart[] parts = dragon.getSubEntities();
        for (int i = 0; i < parts.length; i++) {
            // Part ids follow the dragon's id: with dragon id 40, parts 0, 1 and 2 get 41, 42 and
            // 43. Parts are matched to saved parts by index, so the saved list needs at least as
            // many entries as getSubEntities returns.
            parts[i].setId(dragon.getId() + i + 1);
            GenericEntity.Part part = flight.parts().get(i);
            net.minecraft.world.phys.Vec3 position = RemoteActor.vector(part.position());
            // The position goes through setPos and then through EntityState.rawPosition with the
            // same vector. After that, the old and render coordinates are written directly.
            parts[i].setPos(position);
            EntityState.rawPosition(parts[i], position);
            parts[i].xOld = part.oldPosition().x();
            parts[i].yOld = part.oldPosition().y();
            parts[i].zOld = part.oldPosition().z();
            parts[i].xo = part.renderPosition().x();
            parts[i].yo = part.renderPosition().y();
            parts[i].zo = part.renderPosition().z();
        }
    }

    private static GenericEntity.Projectile projectile(Projectile projectile, WorldView level) {
        // Only the owner's UUID is kept, and only a deflector that is present is converted to a
        // level identity.
        EntityReference<?> owner = (EntityReference<?>) OWNER.get(projectile);
        Entity deflector = (Entity) DEFLECTED_BY.get(projectile);
        return new GenericEntity.Projectile(
                owner == null ? null : owner.getUUID(),
                (boolean) LEFT_OWNER.get(projectile),
                (boolean) LEFT_OWNER_CHECKED.get(projectile),
                (boolean) SHOT.get(projectile),
                deflector == null ? null : level.identity(deflector));
    }

    /**
     * Owner and deflector are not touched here; bind sets them from the same saved record.
     */
    private static void restore(Projectile projectile, GenericEntity.Projectile saved) {
        LEFT_OWNER.set(projectile, saved.leftOwner());
        LEFT_OWNER_CHECKED.set(projectile, saved.leftOwnerChecked());
        SHOT.set(projectile, saved.shot());
    }
}
