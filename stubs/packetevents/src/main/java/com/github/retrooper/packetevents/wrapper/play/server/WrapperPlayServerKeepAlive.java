/* Stands in for PacketEvents (not its code): the keep-alive a server sends (the configuration one has the same body). */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The keep-alive id, a long. */
@Getter
public class WrapperPlayServerKeepAlive extends PacketWrapper<WrapperPlayServerKeepAlive> {
    private long id;

    public WrapperPlayServerKeepAlive(long id) {
        super(PacketType.Play.Server.KEEP_ALIVE);
        this.id = id;
    }

    @Override
    public void read() {
        // Always a long, unlike PacketEvents' version check.
        id = readLong();
    }

    @Override
    public void write() {
        writeLong(id);
    }
}
