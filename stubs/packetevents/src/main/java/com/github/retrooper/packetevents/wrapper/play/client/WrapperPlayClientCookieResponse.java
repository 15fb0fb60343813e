/* Stands in for PacketEvents (not its code): the play cookie response. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Cookie key, then an optional byte array payload (null when absent). */
@Getter
public class WrapperPlayClientCookieResponse extends PacketWrapper<WrapperPlayClientCookieResponse> {
    private ResourceLocation key;
    private byte[] payload;

    public WrapperPlayClientCookieResponse(ResourceLocation key, byte[] payload) {
        super(PacketType.Play.Client.COOKIE_RESPONSE);
        this.key = key;
        this.payload = payload;
    }

    @Override
    public void read() {
        key = readIdentifier();
        payload = readOptional(PacketWrapper::readByteArray);
    }

    @Override
    public void write() {
        writeIdentifier(key);
        writeOptional(payload, PacketWrapper::writeByteArray);
    }
}
