/*
 * Mutable state for the three display entity types accepted by supports, built like
 * DecorationEntity but holding an interpolation record in place of an anchor. Identity fields are
 * final and the rest are public and assigned directly; position delegates to transform, which must
 * therefore be set first. Lombok equality covers every field.
 */
package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.sim.Vec3;

import java.util.UUID;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class DisplayEntity implements ModeledEntity {
    public final int id;
    public final UUID uuid;
    public final String type;
    public Entities.Metadata metadata;
    public EntityTransform transform;
    public EntityLerp interpolation;
    public int ticks;
    public int boardingCooldown;

    public DisplayEntity(int id, UUID uuid, String type) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
    }

    public static boolean supports(String type) {
        return type.equals("minecraft:block_display")
                || type.equals("minecraft:item_display")
                || type.equals("minecraft:text_display");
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
        boardingCooldown = 60;
    }

    @Override
    public DisplayEntity copy(Item.Copies items) {
        return copy();
    }

    public DisplayEntity copy() {
        var copy = new DisplayEntity(id, uuid, type);
        copy.metadata = metadata;
        copy.transform = transform;
        copy.interpolation = interpolation;
        copy.ticks = ticks;
        copy.boardingCooldown = boardingCooldown;
        return copy;
    }
}
