package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.sim.Vec3;

import java.util.Objects;
import java.util.UUID;

import lombok.Generated;

/**
 * A {@link ModeledEntity} for the interaction entity: an invisible hitbox that records the last
 * attack it received.
 */
public final class InteractionEntity implements ModeledEntity {
    public final int id;
    public final UUID uuid;
    /** The raw tracked metadata. */
    public Entities.Metadata metadata;
    public EntityTransform transform;
    /** Vanilla's {@code tickCount}. */
    public int ticks;
    public int boardingCooldown;
    /** The attacking player and the timestamp of the attack. */
    public Action attack;

    public InteractionEntity(int id, UUID uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public UUID uuid() {
        return uuid;
    }

    @Override
    public String type() {
        return "minecraft:interaction";
    }

    @Override
    public Vec3 position() {
        return transform.position();
    }

    @Override
    public void dismounted() {
        boardingCooldown = 60;
    }

    @Override
    public InteractionEntity copy(Item.Copies items) {
        return copy();
    }

    // Settles the transform and advances the tick counter.
    public void tick() {
        transform = transform.settled();
        ++ticks;
    }

    /** Ticks as a passenger: a normal tick, then the velocity is cleared. */
    public void rideTick() {
        tick();
        transform = transform.withVelocity(new Vec3(0.0, 0.0, 0.0));
    }

    public InteractionEntity copy() {
        var copy = new InteractionEntity(id, uuid);
        copy.metadata = metadata;
        copy.transform = transform;
        copy.ticks = ticks;
        copy.boardingCooldown = boardingCooldown;
        copy.attack = attack;
        return copy;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof InteractionEntity other)) return false;
        return id == other.id
                && ticks == other.ticks
                && boardingCooldown == other.boardingCooldown
                && Objects.equals(uuid, other.uuid)
                && Objects.equals(metadata, other.metadata)
                && Objects.equals(transform, other.transform)
                && Objects.equals(attack, other.attack);
    }

    @Override
    @Generated
    public int hashCode() {
        int result = 1;
        result = result * 59 + id;
        result = result * 59 + ticks;
        result = result * 59 + boardingCooldown;
        result = result * 59 + (uuid == null ? 43 : uuid.hashCode());
        result = result * 59 + (metadata == null ? 43 : metadata.hashCode());
        result = result * 59 + (transform == null ? 43 : transform.hashCode());
        result = result * 59 + (attack == null ? 43 : attack.hashCode());
        return result;
    }

    public record Action(UUID player, long timestamp) {
    }
}
