/* Stands in for PacketEvents (not its code): a menu property. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Container id (VarInt), property id and value (shorts). */
@Getter
public class WrapperPlayServerWindowProperty extends PacketWrapper<WrapperPlayServerWindowProperty> {
    private int containerId;
    private int id;
    private int value;

    /**
     * No constructor takes a send event in this stub, unlike PacketEvents' wrapper.
     */
    public WrapperPlayServerWindowProperty(int containerId, int id, int value) {
        super(PacketType.Play.Server.WINDOW_PROPERTY);
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    @Override
    public void read() {
        containerId = readVarInt();
        id = readShort();
        value = readShort();
    }

    @Override
    public void write() {
        writeVarInt(containerId);
        writeShort(id);
        writeShort(value);
    }
}
