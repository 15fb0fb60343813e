/* Stands in for PacketEvents (not its code): the view distance. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The distance, a VarInt. */
@Getter
public class WrapperPlayServerUpdateViewDistance extends PacketWrapper<WrapperPlayServerUpdateViewDistance> {
    private int viewDistance;

    /**
     * No constructor takes a send event here, unlike PacketEvents' wrapper.
     */
    public WrapperPlayServerUpdateViewDistance(int viewDistance) {
        super(PacketType.Play.Server.UPDATE_VIEW_DISTANCE);
        this.viewDistance = viewDistance;
    }

    @Override
    public void read() {
        viewDistance = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(viewDistance);
    }
}
