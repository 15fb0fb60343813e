/* Stands in for PacketEvents (not its code): the configuration cookie response. */
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Cookie key, then an optional byte array payload (null when absent). */
@Getter
public class WrapperConfigClientCookieResponse extends PacketWrapper<WrapperConfigClientCookieResponse> {
    private ResourceLocation key;
    private byte[] payload;

    public WrapperConfigClientCookieResponse(ResourceLocation key, byte[] payload) {
        super(PacketType.Configuration.Client.COOKIE_RESPONSE);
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
