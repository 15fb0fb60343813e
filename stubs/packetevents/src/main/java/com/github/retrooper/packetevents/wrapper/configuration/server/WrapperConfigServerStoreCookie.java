/* Stands in for PacketEvents (not its code): the configuration cookie store. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The cookie key, then its payload as a byte array. */
@Getter
public class WrapperConfigServerStoreCookie extends PacketWrapper<WrapperConfigServerStoreCookie> {
    private ResourceLocation key;
    private byte[] payload;

    public WrapperConfigServerStoreCookie(ResourceLocation key, byte[] payload) {
        super(PacketType.Configuration.Server.STORE_COOKIE);
        this.key = key;
        this.payload = payload;
    }

    @Override
    public void read() {
        key = readIdentifier();
        payload = readByteArray();
    }

    @Override
    public void write() {
        writeIdentifier(key);
        writeByteArray(payload);
    }
}
