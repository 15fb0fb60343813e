/* Stands in for PacketEvents (not its code): the acknowledgement of seen chat messages. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The message count offset, a VarInt. */
@Getter
public class WrapperPlayClientChatAck extends PacketWrapper<WrapperPlayClientChatAck> {
    private int offset;

    public WrapperPlayClientChatAck(int offset) {
        super(PacketType.Play.Client.CHAT_ACK);
        this.offset = offset;
    }

    @Override
    public void read() {
        offset = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(offset);
    }
}
