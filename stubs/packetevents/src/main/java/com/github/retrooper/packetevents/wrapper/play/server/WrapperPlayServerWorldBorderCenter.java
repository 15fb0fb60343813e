/* Stands in for PacketEvents (not its code): the world border centre. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Centre x and z, doubles. */
@Getter
public class WrapperPlayServerWorldBorderCenter extends PacketWrapper<WrapperPlayServerWorldBorderCenter> {
    private double x;
    private double z;

    public WrapperPlayServerWorldBorderCenter(double x, double z) {
        super(PacketType.Play.Server.WORLD_BORDER_CENTER);
        this.x = x;
        this.z = z;
    }

    @Override
    public void read() {
        x = readDouble();
        z = readDouble();
    }

    @Override
    public void write() {
        writeDouble(x);
        writeDouble(z);
    }
}
