/*
 * Holds the mutable state of one wind charge projectile as public fields that outside code reads
 * and writes directly. Only id and uuid are fixed at construction, and the rest start at defaults.
 * copy() duplicates every field one by one, so primitive values become independent while object
 * references (vectors, metadata, fluids) are shared with the original. The overridden methods
 * expose the id, uuid, a fixed type string and the current position.
 */
package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.sim.Vec3;

import java.util.UUID;

import lombok.EqualsAndHashCode;

/**
 * State of a wind charge projectile.
 */
@EqualsAndHashCode
public final class WindCharge implements ModeledEntity {

    public final int id;
    public final UUID uuid;

    public UUID owner;

    public Vec3 position = new Vec3(0, 0, 0);
    /**
     * All four vectors start as the same zero Vec3 instance.
     */
    public Vec3 oldPosition = position;
    public Vec3 packetPosition = position;
    public Vec3 velocity = position;

    public float yaw, pitch;
    public float oldYaw, oldPitch;

    public int ticks;
    /** Boarding cooldown, set on dismount. */
    public int boardingCooldown;

    public double acceleration;
    public boolean leftOwner;
    public boolean shot;
    public int noDeflectTicks = 5;
    public boolean firstTick = true;
    public boolean onGround, onGroundNoBlocks;
    public Long supportingBlock;

    public byte flags;

    public Entities.Metadata metadata;
    public String pose = "STANDING";

    public int fireTicks;
    public double fallDistance;
    public Vec3 stuckSpeed = position;
    public boolean inPowderSnow, wasInPowderSnow;
    public boolean touchingWater, wasEyeInWater;
    /**
     * Lava starts as the very same Fluid instance as water, with height 0 and eyes not inside.
     */
    public Fluid water = new Fluid(0, false), lava = water;

    public WindCharge(int id, UUID uuid) {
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
        return "minecraft:wind_charge";
    }

    public WindCharge copy() {
        // Only id and uuid pass through the constructor and everything else is assigned below, so
        // any new field must also be added here or the copy keeps its default.
        WindCharge copy = new WindCharge(id, uuid);
        copy.owner = owner;

        copy.position = position;
        copy.oldPosition = oldPosition;
        copy.packetPosition = packetPosition;
        copy.velocity = velocity;

        copy.yaw = yaw;
        copy.pitch = pitch;
        copy.oldYaw = oldYaw;
        copy.oldPitch = oldPitch;

        copy.ticks = ticks;
        copy.boardingCooldown = boardingCooldown;

        copy.acceleration = acceleration;
        copy.leftOwner = leftOwner;
        copy.shot = shot;
        copy.noDeflectTicks = noDeflectTicks;
        copy.firstTick = firstTick;
        copy.onGround = onGround;
        copy.onGroundNoBlocks = onGroundNoBlocks;
        copy.supportingBlock = supportingBlock;

        copy.flags = flags;
        copy.metadata = metadata;
        copy.pose = pose;

        copy.fireTicks = fireTicks;
        copy.fallDistance = fallDistance;
        copy.stuckSpeed = stuckSpeed;
        copy.inPowderSnow = inPowderSnow;
        copy.wasInPowderSnow = wasInPowderSnow;
        copy.touchingWater = touchingWater;
        copy.wasEyeInWater = wasEyeInWater;
        copy.water = water;
        copy.lava = lava;
        return copy;
    }

    @Override
    public Vec3 position() {
        return position;
    }

    @Override
    public void dismounted() {
        // Sets the cooldown to 60 whatever its previous value.
        this.boardingCooldown = 60;
    }

    @Override
    public WindCharge copy(Item.Copies items) {
        // The items argument is ignored, and the result is the same as copy().
        return copy();
    }

    public record Fluid(double height, boolean eyesInside) {
    }
}
