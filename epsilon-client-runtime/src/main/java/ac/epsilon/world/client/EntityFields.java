/*
 * Copies the physics state an Entity keeps in its fields to and from a GenericEntity.Physics
 * record. Inaccessible fields go through VarHandles from EntityState.field, and the rest through
 * plain field writes or getters. restore and snapshot cover the same values, with a null
 * last-known position or in-block state carried across as null. Fluid state is written directly
 * into the tracker objects inside the entity's fluid interaction but read back through
 * getFluidHeight and isEyeInFluid.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.GenericEntity;

import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

// Entity's own physics bookkeeping fields, one VarHandle each, restored from and snapshotted into
// GenericEntity.Physics.
final class EntityFields {
    private static final VarHandle FIRST_TICK = EntityState.field(Entity.class, "firstTick", boolean.class);
    private static final VarHandle STUCK = EntityState.field(Entity.class, "stuckSpeedMultiplier", Vec3.class);
    private static final VarHandle TOUCHING_WATER = EntityState.field(Entity.class, "wasTouchingWater", boolean.class);
    private static final VarHandle EYES_WATER = EntityState.field(Entity.class, "wasEyeInWater", boolean.class);
    private static final VarHandle LAST_POSITION = EntityState.field(Entity.class, "lastKnownPosition", Vec3.class);
    private static final VarHandle LAST_SPEED = EntityState.field(Entity.class, "lastKnownSpeed", Vec3.class);
    private static final VarHandle IN_BLOCK = EntityState.field(Entity.class, "inBlockState", BlockState.class);
    private static final VarHandle FLUIDS =
            EntityState.field(Entity.class, "fluidInteraction", EntityFluidInteraction.class);
    // the per-fluid-tag tracker table inside an entity's fluid interaction; the Tracker type is
    // found by its simple name among the declared nested classes.
    private static final VarHandle TRACKERS =
            EntityState.field(EntityFluidInteraction.class, "trackerByFluid", Map.class);
    /**
     * If no nested class is named Tracker, orElseThrow fails the static initialization of
     * EntityFields, so the HEIGHT and EYES handles are never built against some other type.
     */
    private static final Class<?> TRACKER = Arrays.stream(EntityFluidInteraction.class.getDeclaredClasses())
            .filter(type -> type.getSimpleName().equals("Tracker"))
            .findFirst()
            .orElseThrow();
    /**
     * These two handles act on a Tracker instance, not on the entity, so restoreFluid passes them
     * the object fetched from the tracker map.
     */
    private static final VarHandle HEIGHT = EntityState.field(TRACKER, "height", double.class);
    private static final VarHandle EYES = EntityState.field(TRACKER, "eyesInside", boolean.class);

    private EntityFields() {}

    // scalars, collisions, fluid and fall state
    static void restore(Entity entity, GenericEntity.Physics physics) {
        entity.noPhysics = physics.noPhysics();
        FIRST_TICK.set(entity, physics.firstTick());
        entity.horizontalCollision = physics.collisions().horizontal();
        entity.verticalCollision = physics.collisions().vertical();
        entity.verticalCollisionBelow = physics.collisions().below();
        entity.minorHorizontalCollision = physics.collisions().minor();
        entity.fallDistance = physics.fallDistance();
        // RemoteActor.vector converts the stored vector to a Vec3 here, and snapshot uses it for
        // the reverse direction.
        STUCK.set(entity, RemoteActor.vector(physics.stuckSpeed()));
        entity.isInPowderSnow = physics.inPowderSnow();
        entity.wasInPowderSnow = physics.wasInPowderSnow();
        TOUCHING_WATER.set(entity, physics.touchingWater());
        EYES_WATER.set(entity, physics.wasEyeInWater());
        restoreFluid(entity, FluidTags.WATER, physics.water());
        restoreFluid(entity, FluidTags.LAVA, physics.lava());
        // A null last-known position stays null instead of being converted, matching snapshot,
        // which writes null when the field is unset.
        LAST_POSITION.set(
                entity, physics.lastKnownPosition() == null ? null : RemoteActor.vector(physics.lastKnownPosition()));
        LAST_SPEED.set(entity, RemoteActor.vector(physics.lastKnownSpeed()));
        EntityState.movements(entity, physics.movements());
        entity.setRemainingFireTicks(physics.fireTicks());
        // The in-block state is saved as a numeric block-state id: Block.stateById turns it back
        // into a BlockState, and snapshot uses Block.getId for the reverse.
        IN_BLOCK.set(
                entity,
                physics.inBlockState() == null ? null : Block.stateById(physics.inBlockState().intValue()));
        entity.blocksBuilding = physics.blocksBuilding();
    }

    static GenericEntity.Physics snapshot(Entity entity) {
        // The two nullable fields are read once into locals so the same value serves both the null
        // test and the conversion.
        Vec3 lastPosition = (Vec3) LAST_POSITION.get(entity);
        BlockState inBlock = (BlockState) IN_BLOCK.get(entity);
        // Arguments follow the Physics record's component order, the same order restore reads them
        // in, so adding a field means changing both methods together.
        return new GenericEntity.Physics(
                entity.noPhysics,
                (boolean) FIRST_TICK.get(entity),
                new GenericEntity.Collisions(
                        entity.horizontalCollision,
                        entity.verticalCollision,
                        entity.verticalCollisionBelow,
                        entity.minorHorizontalCollision),
                entity.fallDistance,
                RemoteActor.vector((Vec3) STUCK.get(entity)),
                entity.isInPowderSnow,
                entity.wasInPowderSnow,
                (boolean) TOUCHING_WATER.get(entity),
                (boolean) EYES_WATER.get(entity),
                fluid(entity, FluidTags.WATER),
                fluid(entity, FluidTags.LAVA),
                lastPosition == null ? null : RemoteActor.vector(lastPosition),
                RemoteActor.vector((Vec3) LAST_SPEED.get(entity)),
                EntityState.movements(entity),
                entity.getRemainingFireTicks(),
                inBlock == null ? null : Block.getId(inBlock),
                entity.blocksBuilding);
    }

    /**
     * The height and eye flag are read through public accessors rather than the Tracker handles
     * that restoreFluid writes through.
     */
    private static GenericEntity.Fluid fluid(Entity entity, TagKey<Fluid> type) {
        return new GenericEntity.Fluid(entity.getFluidHeight(type), entity.isEyeInFluid(type));
    }

    private static void restoreFluid(Entity entity, TagKey<Fluid> type, GenericEntity.Fluid fluid) {
        // This walks from the entity to its fluid interaction, then to the tracker map keyed by
        // fluid tag, and then to this tag's tracker. Both values are written into that existing
        // tracker in place.
        Object tracker = ((Map<?, ?>) TRACKERS.get(FLUIDS.get(entity))).get(type);
        HEIGHT.set(tracker, fluid.height());
        EYES.set(tracker, fluid.eyesInside());
    }
}
