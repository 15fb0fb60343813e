/* Stands in for PacketEvents (not its code): a client status action. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The action, a VarInt. */
@Getter
public class WrapperPlayClientClientStatus extends PacketWrapper<WrapperPlayClientClientStatus> {
    private Action action;

    public WrapperPlayClientClientStatus(Action action) {
        super(PacketType.Play.Client.CLIENT_STATUS);
        this.action = action;
    }

    @Override
    public void read() {
        action = readEnum(Action.values());
    }

    @Override
    public void write() {
        writeEnum(action);
    }

    /** The actions in wire order. */
    public enum Action {
        PERFORM_RESPAWN, REQUEST_STATS, REQUEST_GAMERULE_VALUES
    }
}
