/* Stands in for PacketEvents (not its code): the world border diameter. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The diameter, a double. */
@Getter
public class WrapperPlayServerWorldBorderSize extends PacketWrapper<WrapperPlayServerWorldBorderSize> {
    private double diameter;

    public WrapperPlayServerWorldBorderSize(double diameter) {
        super(PacketType.Play.Server.WORLD_BORDER_SIZE);
        this.diameter = diameter;
    }

    @Override
    public void read() {
        diameter = readDouble();
    }

    @Override
    public void write() {
        writeDouble(diameter);
    }
}
