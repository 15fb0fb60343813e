/* Stands in for PacketEvents (not its code): the camera entity. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The camera entity id, a VarInt. */
@Getter
public class WrapperPlayServerCamera extends PacketWrapper<WrapperPlayServerCamera> {
    private int cameraId;

    public WrapperPlayServerCamera(int cameraId) {
        super(PacketType.Play.Server.CAMERA);
        this.cameraId = cameraId;
    }

    @Override
    public void read() {
        cameraId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(cameraId);
    }
}
