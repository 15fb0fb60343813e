/* Stands in for PacketEvents (not its code): an entity position sync. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), position, delta movement, yaw, pitch, then on ground. */
@Getter
public class WrapperPlayServerEntityPositionSync extends PacketWrapper<WrapperPlayServerEntityPositionSync> {
    private int id;
    private EntityPositionData values;
    private boolean onGround;

    public WrapperPlayServerEntityPositionSync(int id, EntityPositionData values, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_POSITION_SYNC);
        this.id = id;
        this.values = values;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        id = readVarInt();
        values = EntityPositionData.read(this);
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(id);
        EntityPositionData.write(this, values);
        writeBoolean(onGround);
    }
}
