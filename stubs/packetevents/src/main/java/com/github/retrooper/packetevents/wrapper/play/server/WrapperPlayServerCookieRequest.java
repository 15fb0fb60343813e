/* Stands in for PacketEvents (not its code): the play cookie request. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The cookie key. */
@Getter
public class WrapperPlayServerCookieRequest extends PacketWrapper<WrapperPlayServerCookieRequest> {
    private ResourceLocation key;

    public WrapperPlayServerCookieRequest(ResourceLocation key) {
        super(PacketType.Play.Server.COOKIE_REQUEST);
        this.key = key;
    }

    @Override
    public void read() {
        key = readIdentifier();
    }

    @Override
    public void write() {
        writeIdentifier(key);
    }
}
