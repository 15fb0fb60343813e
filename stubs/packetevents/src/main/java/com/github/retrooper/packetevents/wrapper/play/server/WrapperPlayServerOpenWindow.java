/* Stands in for PacketEvents (not its code): a menu opening. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;
import net.kyori.adventure.text.Component;

/** Container id and menu type id (VarInts), then the title. */
@Getter
public class WrapperPlayServerOpenWindow extends PacketWrapper<WrapperPlayServerOpenWindow> {
    private int containerId;
    private int type;
    private Component title;

    public WrapperPlayServerOpenWindow(int containerId, int type, Component title) {
        super(PacketType.Play.Server.OPEN_WINDOW);
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }

    @Override
    public void read() {
        containerId = readVarInt();
        type = readVarInt();
        title = readComponent();
    }

    @Override
    public void write() {
        writeVarInt(containerId);
        writeVarInt(type);
        writeComponent(title);
    }
}
