/*
 * Mutable state for decoration entities of the four type strings that supports accepts. id, uuid
 * and type are fixed at construction, while metadata, transform, anchor and the two counters are
 * public fields assigned directly. position reads through transform, so it fails with a null
 * pointer until transform is set. Lombok generates equals and hashCode over every field.
 */
package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.sim.Vec3;

import java.util.UUID;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class DecorationEntity implements ModeledEntity {
    public final int id;
    public final UUID uuid;
    public final String type;
    public Entities.Metadata metadata;
    public EntityTransform transform;
    public Anchor anchor;
    public int ticks;
    public int boardingCooldown;

    public DecorationEntity(int id, UUID uuid, String type) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
    }

    public static boolean supports(String type) {
        return type.equals("minecraft:item_frame")
                || type.equals("minecraft:glow_item_frame")
                || type.equals("minecraft:painting")
                || type.equals("minecraft:leash_knot");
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
        return type;
    }

    @Override
    public Vec3 position() {
        return transform.position();
    }

    @Override
    public void dismounted() {
        // Dismounting resets the cooldown to 60; no code here counts it down.
        boardingCooldown = 60;
    }

    @Override
    public DecorationEntity copy(Item.Copies items) {
        return copy();
    }

    public DecorationEntity copy() {
        // Shallow copy: counters are copied by value and the other fields share references, so the
        // copy equals the original until one of them changes.
        var copy = new DecorationEntity(id, uuid, type);
        copy.metadata = metadata;
        copy.transform = transform;
        copy.anchor = anchor;
        copy.ticks = ticks;
        copy.boardingCooldown = boardingCooldown;
        return copy;
    }

    public record Anchor(int x, int y, int z) {
    }
}
