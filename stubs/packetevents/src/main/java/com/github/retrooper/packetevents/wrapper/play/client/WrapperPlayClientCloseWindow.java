/* Stands in for PacketEvents (not its code): a menu close. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The container id, a VarInt. */
@Getter
public class WrapperPlayClientCloseWindow extends PacketWrapper<WrapperPlayClientCloseWindow> {
    private int windowId;

    public WrapperPlayClientCloseWindow(int windowId) {
        super(PacketType.Play.Client.CLOSE_WINDOW);
        this.windowId = windowId;
    }

    @Override
    public void read() {
        windowId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
    }
}
