/* Stands in for PacketEvents (not its code): a spectator teleport to a player. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.UUID;
import lombok.Getter;

/** The target UUID. */
@Getter
public class WrapperPlayClientSpectate extends PacketWrapper<WrapperPlayClientSpectate> {
    private UUID targetUUID;

    public WrapperPlayClientSpectate(UUID targetUUID) {
        super(PacketType.Play.Client.SPECTATE);
        this.targetUUID = targetUUID;
    }

    @Override
    public void read() {
        targetUUID = readUUID();
    }

    @Override
    public void write() {
        writeUUID(targetUUID);
    }
}
