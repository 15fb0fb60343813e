/* Stands in for PacketEvents (not its code): a teleport acknowledgement. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The teleport id, a VarInt. */
@Getter
public class WrapperPlayClientTeleportConfirm extends PacketWrapper<WrapperPlayClientTeleportConfirm> {
    private int teleportId;

    public WrapperPlayClientTeleportConfirm(int teleportId) {
        super(PacketType.Play.Client.TELEPORT_CONFIRM);
        this.teleportId = teleportId;
    }

    @Override
    public void read() {
        teleportId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(teleportId);
    }
}
