package ac.epsilon.world.client;

import ac.epsilon.entity.DisplayEntity;
import ac.epsilon.entity.Entities;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A display-entity actor: builds a Display of the entity's concrete type and restores its saved state.
// With no metadata yet, the display is created without restoring any further state.
final class DisplayActor implements ModeledActor {
    private final DisplayEntity data;
    final Display entity;

    DisplayActor(WorldView world, DisplayEntity data) {
        this.data = data;
        // The registry lookup runs before the type check, so an unknown id is only rejected by the
        // switch default below.
        var type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(data.type));
        this.entity = switch (data.type) {
            case "minecraft:block_display" -> new Display.BlockDisplay(type, world);
            case "minecraft:item_display" -> new Display.ItemDisplay(type, world);
            case "minecraft:text_display" -> new Display.TextDisplay(type, world);
            default -> throw new IllegalArgumentException("not a display entity: " + data.type);
        };
        entity.setId(data.id);
        entity.setUUID(data.uuid);
        // A display with no saved metadata keeps only its id and UUID; transform, ticks and
        // interpolation stay at their defaults until the first save.
        if (data.metadata == null) return;
        // Metadata is restored before the transform so the transform is applied on top of the
        // synced data rather than overwritten by it.
        EntityState.restoreMetadata(entity, data.metadata);
        EntityTransforms.restore(entity, data.transform);
        entity.tickCount = data.ticks;
        EntityState.boardingCooldown(entity, data.boardingCooldown);
        EntityInterpolation.restore(entity.getInterpolation(), data.interpolation);
    }

    static AABB box(DisplayEntity data) {
        return EntityTransforms.box(data.transform);
    }

    @Override
    public Entity entity() {
        return entity;
    }

    /**
     * Movement updates go through EntityMotion; metadata updates are applied directly.
     */
    @Override
    public void apply(Entities.RemoteUpdate update) {
        // A movement update is consumed here and never also treated as metadata.
        if (EntityMotion.receive(entity, update)) return;
        if (update instanceof Entities.Data metadata) EntityState.receiveMetadata(entity, metadata);
    }

    // Advances the display by one tick: dismounts from removed vehicles, interpolates and repositions riders.
    void tick() {
        // Old position and rotation are recorded first so interpolation this tick starts from last
        // tick's pose.
        entity.setOldPosAndRot();
        entity.tickCount++;
        boolean wasPassenger = entity.isPassenger();
        // Mounted displays don't carry their own movement.
        if (wasPassenger) entity.setDeltaMovement(Vec3.ZERO);
        // Drop the mount when the vehicle has been removed.
        var vehicle = entity.getVehicle();
        if (vehicle != null && vehicle.isRemoved()) {
            entity.stopRiding();
            ((WorldView) entity.level()).state.entities.dismount(data.id);
        }
        // Interpolation runs after a possible dismount, so a display whose vehicle vanished still
        // moves this tick.
        entity.getInterpolation().interpolate();
        // Riders are repositioned only if they were mounted before and are still mounted, so a
        // display that just dismounted is left where interpolation put it.
        if (wasPassenger && entity.isPassenger()) entity.getVehicle().positionRider(entity);
    }

    @Override
    public void save() {
        // The previous metadata and transform are passed in so the snapshots can build on the
        // values already held.
        data.metadata = EntityState.metadataSnapshot(entity, data.metadata);
        data.transform = EntityTransforms.snapshot(entity, data.transform);
        data.interpolation = EntityInterpolation.snapshot(entity.getInterpolation());
        data.ticks = entity.tickCount;
        data.boardingCooldown = EntityState.boardingCooldown(entity);
    }
}
