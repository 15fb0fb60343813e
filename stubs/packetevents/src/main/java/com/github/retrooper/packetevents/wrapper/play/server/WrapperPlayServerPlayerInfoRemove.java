/* Stands in for PacketEvents (not its code): player list removals. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import java.util.UUID;
import lombok.Getter;

/** A VarInt count, then the profile UUIDs. */
@Getter
public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private List<UUID> profileIds;

    public WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }

    @Override
    public void read() {
        profileIds = readList(PacketWrapper::readUUID);
    }

    @Override
    public void write() {
        writeList(profileIds, PacketWrapper::writeUUID);
    }
}
