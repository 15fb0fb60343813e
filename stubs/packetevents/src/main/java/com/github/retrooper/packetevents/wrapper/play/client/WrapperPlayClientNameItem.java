/* Stands in for PacketEvents (not its code): an anvil rename. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The new name. */
@Getter
public class WrapperPlayClientNameItem extends PacketWrapper<WrapperPlayClientNameItem> {
    private String itemName;

    public WrapperPlayClientNameItem(String itemName) {
        super(PacketType.Play.Client.NAME_ITEM);
        this.itemName = itemName;
    }

    @Override
    public void read() {
        itemName = readString();
    }

    @Override
    public void write() {
        writeString(itemName);
    }
}
