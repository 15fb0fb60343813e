/* Stands in for PacketEvents (not its code): the configuration cookie request. */
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The cookie key. */
@Getter
public class WrapperConfigServerCookieRequest extends PacketWrapper<WrapperConfigServerCookieRequest> {
    private ResourceLocation key;

    /**
     * PacketEvents also builds it from a PacketSendEvent; this stub has only this constructor.
     */
    public WrapperConfigServerCookieRequest(ResourceLocation key) {
        super(PacketType.Configuration.Server.COOKIE_REQUEST);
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
