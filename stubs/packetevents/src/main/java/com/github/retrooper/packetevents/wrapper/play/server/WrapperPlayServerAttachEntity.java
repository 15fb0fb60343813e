/* Stands in for PacketEvents (not its code): a leash link. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The leashed entity id, then the holder id (ints; -1 for none). */
@Getter
public class WrapperPlayServerAttachEntity extends PacketWrapper<WrapperPlayServerAttachEntity> {
    private int attachedId;
    private int holdingId;

    /** The leash flag is not on the wire. */
    public WrapperPlayServerAttachEntity(int attachedId, int holdingId, boolean leash) {
        // This stub drops leash; PacketEvents keeps it as a field.
        super(PacketType.Play.Server.ATTACH_ENTITY);
        this.attachedId = attachedId;
        this.holdingId = holdingId;
    }

    @Override
    public void read() {
        attachedId = readInt();
        holdingId = readInt();
    }

    @Override
    public void write() {
        writeInt(attachedId);
        writeInt(holdingId);
    }
}
