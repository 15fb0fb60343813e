/*
 * Defines the shared contract for client actors that wrap a live Entity around a saved
 * ModeledEntity record. data chooses the record type from a spawn's type string, and create builds
 * the matching actor. box and reaches answer area queries from the record alone, with no live
 * entity. Each actor exposes its entity, applies remote updates and saves its state back. spawn
 * reinitialises the entity from a spawn message by building an add-entity packet.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.DecorationEntity;
import ac.epsilon.entity.DisplayEntity;
import ac.epsilon.entity.Entities;
import ac.epsilon.entity.GenericEntity;
import ac.epsilon.entity.InteractionEntity;
import ac.epsilon.entity.ModeledEntity;
import ac.epsilon.entity.WindCharge;
import ac.epsilon.sim.Vec3;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

sealed interface ModeledActor permits
    ChargeActor,
    InteractionActor,
    DisplayActor,
    DecorationActor,
    GenericActor {
    Entity entity();

    void apply(Entities.RemoteUpdate update);

    void save();

    /**
     * The packet uses the entity's own type rather than spawn.type(), so the type fixed at
     * construction stays in place.
     */
    default void spawn(Entities.OtherSpawn spawn) {
        Vec3 position = spawn.position();
        entity().recreateFromPacket(new ClientboundAddEntityPacket(
            spawn.id(),
            spawn.uuid(),
            position.x(),
            position.y(),
            position.z(),
            spawn.pitch(),
            spawn.yaw(),
            entity().getType(),
            spawn.data(),
            RemoteActor.vector(spawn.velocity()),
            spawn.headYaw()
        ));
    }

    /**
     * The checks run in order: an exact interaction match first, then display, then decoration.
     * Any other type becomes a GenericEntity, and a WindCharge is never produced here.
     */
    static ModeledEntity data(Entities.OtherSpawn spawn) {
        String type = spawn.type();
        if (type.equals("minecraft:interaction")) {
            return new InteractionEntity(spawn.id(), spawn.uuid());
        }
        if (DisplayEntity.supports(type)) {
            return new DisplayEntity(spawn.id(), spawn.uuid(), type);
        }
        if (DecorationEntity.supports(type)) {
            return new DecorationEntity(spawn.id(), spawn.uuid(), type);
        }
        return new GenericEntity(spawn.id(), spawn.uuid(), type);
    }

    static ModeledActor create(WorldView level, ModeledEntity data) {
        // There is no default branch, so the switch relies on these five cases covering every
        // ModeledEntity subtype.
        return switch (data) {
            case WindCharge charge -> new ChargeActor(level, charge);
            case InteractionEntity interaction -> new InteractionActor(level, interaction);
            case DisplayEntity display -> new DisplayActor(level, display);
            case DecorationEntity decoration -> new DecorationActor(level, decoration);
            case GenericEntity entity -> new GenericActor(level, entity);
        };
    }

    static AABB box(ModeledEntity data) {
        return switch (data) {
            case WindCharge charge -> ChargeActor.box(charge);
            case InteractionEntity interaction -> InteractionActor.box(interaction);
            case DisplayEntity display -> DisplayActor.box(display);
            case DecorationEntity decoration -> DecorationActor.box(decoration);
            // Generic entities take their box straight from the saved transform.
            case GenericEntity entity -> EntityTransforms.box(entity.transform);
        };
    }

    /**
     * Checks the main box first. Only when that misses does it test each saved dragon part,
     * passing the part's sim bounds to Minecraft's AABB intersects as six coordinates.
     */
    static boolean reaches(ModeledEntity data, AABB area) {
        if (box(data).intersects(area)) {
            return true;
        }
        // Dragon parts extend beyond the main bounding box.
        if (data instanceof GenericEntity entity && entity.kind instanceof GenericEntity.DragonFlight flight) {
            for (GenericEntity.Part part : flight.parts()) {
                ac.epsilon.sim.AABB bounds = part.bounds();
                if (area.intersects(
                    bounds.minX(),
                    bounds.minY(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxY(),
                    bounds.maxZ()
                )) {
                    return true;
                }
            }
        }
        return false;
    }
}
