/*
 * Wraps a real item frame, glow item frame, painting or leash knot built from a stored
 * DecorationEntity. The constructor restores metadata, block anchor, transform, age and boarding
 * cooldown into it. `tick` advances it, `apply` feeds it remote updates, and `save` copies the
 * same fields back into the snapshot.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.DecorationEntity;
import ac.epsilon.entity.Entities;

import java.lang.invoke.VarHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.phys.AABB;

/**
 * A real block-attached entity restored from a saved snapshot. Its block anchor is restored as stored rather than
 * recomputed.
 */
final class DecorationActor implements ModeledActor {
    /**
     * Handle on the block anchor field, which is written directly instead of being recomputed from
     * the position.
     */
    private static final VarHandle ANCHOR = EntityState.field(BlockAttachedEntity.class, "pos", BlockPos.class);

    /** The snapshot this actor was restored from and saves back into. */
    private final DecorationEntity data;

    final BlockAttachedEntity entity;

    DecorationActor(WorldView level, DecorationEntity data) {
        this.data = data;
        // The stored type string selects the concrete class. Any other string throws, so no actor
        // is created for it.
        entity = switch (data.type) {
            case "minecraft:item_frame" -> new ItemFrame(type(data.type), level);
            case "minecraft:glow_item_frame" -> new GlowItemFrame(type(data.type), level);
            case "minecraft:painting" -> new Painting(type(data.type), level);
            case "minecraft:leash_knot" -> new LeashFenceKnotEntity(type(data.type), level);
            default -> throw new IllegalArgumentException("not a block-attached entity: " + data.type);
        };
        entity.setId(data.id);
        entity.setUUID(data.uuid);
        // A snapshot without metadata gets only its ID and UUID. Everything else keeps the new
        // entity's defaults.
        if (data.metadata == null) return;

        EntityState.restoreMetadata(entity, data.metadata);
        // The anchor is written before the transform is restored.
        ANCHOR.set(entity, new BlockPos(data.anchor.x(), data.anchor.y(), data.anchor.z()));
        EntityTransforms.restore(entity, data.transform);
        entity.tickCount = data.ticks;
        EntityState.boardingCooldown(entity, data.boardingCooldown);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<? extends T> type(String name) {
        return (EntityType<? extends T>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(name));
    }

    /** Bounding box from the stored transform, computed without constructing an entity. */
    static AABB box(DecorationEntity data) {
        return EntityTransforms.box(data.transform);
    }

    @Override
    public Entity entity() {
        return entity;
    }

    @Override
    public void apply(Entities.RemoteUpdate update) {
        if (EntityMotion.receive(entity, update)) return;
        if (update instanceof Entities.Data metadata)
            EntityState.receiveMetadata(entity, metadata);
    }

    void tick() {
        // Records the previous position and rotation before ticking, then advances the age. A
        // passenger takes a ride tick instead of a normal tick.
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (entity.isPassenger()) entity.rideTick();
        else entity.tick();
    }

    @Override
    public void save() {
        data.metadata = EntityState.metadataSnapshot(entity, data.metadata);
        data.transform = EntityTransforms.snapshot(entity, data.transform);
        BlockPos pos = entity.getPos();
        // Reads the anchor back from the entity, so a moved anchor is stored in place of the
        // restored one.
        data.anchor = new DecorationEntity.Anchor(pos.getX(), pos.getY(), pos.getZ());
        data.ticks = entity.tickCount;
        data.boardingCooldown = EntityState.boardingCooldown(entity);
    }
}
