/* Stands in for PacketEvents (not its code): a bundle item selection. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The slot and the selected item index, VarInts. */
@Getter
public class WrapperPlayClientSelectBundleItem extends PacketWrapper<WrapperPlayClientSelectBundleItem> {
    private int slotId;
    private int selectedItemIndex;

    public WrapperPlayClientSelectBundleItem(int slotId, int selectedItemIndex) {
        super(PacketType.Play.Client.SELECT_BUNDLE_ITEM);
        this.slotId = slotId;
        this.selectedItemIndex = selectedItemIndex;
    }

    @Override
    public void read() {
        slotId = readVarInt();
        selectedItemIndex = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(slotId);
        writeVarInt(selectedItemIndex);
    }
}
