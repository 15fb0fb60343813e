/* Stands in for PacketEvents (not its code): the play resource pack status. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.UUID;
import lombok.Getter;

/** Pack UUID, then the VarInt result. */
@Getter
public class WrapperPlayClientResourcePackStatus extends PacketWrapper<WrapperPlayClientResourcePackStatus> {
    private UUID packId;
    private Result result;

    public WrapperPlayClientResourcePackStatus(UUID packId, Result result) {
        super(PacketType.Play.Client.RESOURCE_PACK_STATUS);
        this.packId = packId;
        this.result = result;
    }

    @Override
    public void read() {
        packId = readUUID();
        result = readEnum(Result.values());
    }

    @Override
    public void write() {
        writeUUID(packId);
        writeEnum(result);
    }

    /** The outcomes in wire order. */
    public enum Result {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
    }
}
