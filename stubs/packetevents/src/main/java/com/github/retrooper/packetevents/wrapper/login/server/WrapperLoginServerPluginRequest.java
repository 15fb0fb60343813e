/* Stands in for PacketEvents (not its code): a login plugin (query) request. */
package com.github.retrooper.packetevents.wrapper.login.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** VarInt message id, channel identifier, then the rest of the frame as data. */
@Getter
public class WrapperLoginServerPluginRequest extends PacketWrapper<WrapperLoginServerPluginRequest> {
    private int messageId;
    private String channelName;
    private byte[] data;

    public WrapperLoginServerPluginRequest(PacketSendEvent event) {
        super(event);
    }

    public WrapperLoginServerPluginRequest(int messageId, String channelName, byte[] data) {
        super(PacketType.Login.Server.LOGIN_PLUGIN_REQUEST);
        this.messageId = messageId;
        this.channelName = channelName;
        this.data = data;
    }

    @Override
    public void read() {
        messageId = readVarInt();
        channelName = readString();
        data = readRemainingBytes();
    }

    @Override
    public void write() {
        writeVarInt(messageId);
        writeString(channelName);
        writeBytes(data);
    }
}
