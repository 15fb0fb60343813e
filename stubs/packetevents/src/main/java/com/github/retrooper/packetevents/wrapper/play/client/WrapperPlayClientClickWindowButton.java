/* Stands in for PacketEvents (not its code): a menu button click. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Container id and button id, VarInts. */
@Getter
public class WrapperPlayClientClickWindowButton extends PacketWrapper<WrapperPlayClientClickWindowButton> {
    private int windowId;
    private int buttonId;

    public WrapperPlayClientClickWindowButton(int windowId, int buttonId) {
        super(PacketType.Play.Client.CLICK_WINDOW_BUTTON);
        this.windowId = windowId;
        this.buttonId = buttonId;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        buttonId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(buttonId);
    }
}
