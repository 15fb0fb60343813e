/* Stands in for PacketEvents (not its code): an entity teleport. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), position, delta movement, yaw, pitch, relative flags (int), then on ground. */
@Getter
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    private int entityId;
    private Vector3d position;
    private Vector3d deltaMovement;
    private float yaw;
    private float pitch;
    private RelativeFlag relativeFlags;
    private boolean onGround;

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_TELEPORT);
        this.entityId = entityId;
        this.position = position;
        this.deltaMovement = Vector3d.zero();
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeFlags = RelativeFlag.NONE;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        position = readVector3d();
        deltaMovement = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
        relativeFlags = new RelativeFlag(readInt());
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVector3d(position);
        writeVector3d(deltaMovement);
        writeFloat(yaw);
        writeFloat(pitch);
        writeInt(relativeFlags.getFullMask());
        writeBoolean(onGround);
    }
}
