/* Stands in for PacketEvents (not its code): a movement packet (position, rotation, both or neither). */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * Position (three doubles) if it has one, yaw and pitch (floats) if it has them, then a flags byte: on ground 0x01,
 * horizontal collision 0x02. The constructor flags choose the fields, as the packet type does.
 */
@Getter
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private boolean positionChanged;
    private boolean rotationChanged;
    private boolean onGround;
    private boolean horizontalCollision;
    private Location location;

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, boolean onGround,
            Location location) {
        super(type(positionChanged, rotationChanged));
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.location = location;
    }

    @Override
    public void read() {
        double x = positionChanged ? readDouble() : location.getX();
        double y = positionChanged ? readDouble() : location.getY();
        double z = positionChanged ? readDouble() : location.getZ();
        float yaw = rotationChanged ? readFloat() : location.getYaw();
        float pitch = rotationChanged ? readFloat() : location.getPitch();
        location = new Location(x, y, z, yaw, pitch);
        int flags = readByte();
        onGround = (flags & 0x01) != 0;
        horizontalCollision = (flags & 0x02) != 0;
    }

    @Override
    public void write() {
        if (positionChanged) {
            writeDouble(location.getX());
            writeDouble(location.getY());
            writeDouble(location.getZ());
        }
        if (rotationChanged) {
            writeFloat(location.getYaw());
            writeFloat(location.getPitch());
        }
        writeByte((onGround ? 0x01 : 0) | (horizontalCollision ? 0x02 : 0));
    }

    /** Whether the type is one of the four movement packets. */
    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING || type == PacketType.Play.Client.PLAYER_POSITION
            || type == PacketType.Play.Client.PLAYER_ROTATION || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    private static PacketTypeCommon type(boolean position, boolean rotation) {
        return position ? rotation ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION
            : rotation ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING;
    }
}
