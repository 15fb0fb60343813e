package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.sim.Vec3;

import java.util.UUID;

/**
 * A simulated non-player entity whose state mirrors the server (physics, metadata).
 */
public sealed interface ModeledEntity permits WindCharge, InteractionEntity, DisplayEntity, DecorationEntity, GenericEntity {

    /**
     * The identity accessors; the implementations shown return final fields set at construction,
     * so these values stay fixed while the rest of the state changes.
     */
    int id();

    UUID uuid();

    String type();

    Vec3 position();

    /** Starts the entity's boarding cooldown after a dismount. */
    void dismounted();

    /** Copies this entity, copying its item stacks through {@code items}. */
    ModeledEntity copy(Item.Copies items);
}
