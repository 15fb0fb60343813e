/* Stands in for PacketEvents (not its code): the play cookie store. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The cookie key, then its payload as a byte array. */
@Getter
public class WrapperPlayServerStoreCookie extends PacketWrapper<WrapperPlayServerStoreCookie> {
    private ResourceLocation key;
    private byte[] payload;

    public WrapperPlayServerStoreCookie(ResourceLocation key, byte[] payload) {
        super(PacketType.Play.Server.STORE_COOKIE);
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
