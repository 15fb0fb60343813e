/* Stands in for PacketEvents (not its code): the bundle delimiter. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** No fields: it opens or closes a bundle. */
public class WrapperPlayServerBundle extends PacketWrapper<WrapperPlayServerBundle> {

    public WrapperPlayServerBundle() {
        super(PacketType.Play.Server.BUNDLE);
    }

    @Override
    public void read() {
    }

    @Override
    public void write() {
    }
}
