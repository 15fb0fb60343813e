/* Stands in for PacketEvents (not its code): the configuration keep-alive answer. */
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The keep-alive id echoed, a long. */
@Getter
public class WrapperConfigClientKeepAlive extends PacketWrapper<WrapperConfigClientKeepAlive> {
    private long id;

    public WrapperConfigClientKeepAlive(long id) {
        super(PacketType.Configuration.Client.KEEP_ALIVE);
        this.id = id;
    }

    @Override
    public void read() {
        id = readLong();
    }

    @Override
    public void write() {
        writeLong(id);
    }
}
