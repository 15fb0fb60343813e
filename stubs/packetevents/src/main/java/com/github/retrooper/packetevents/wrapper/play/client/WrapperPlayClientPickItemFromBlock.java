/* Stands in for PacketEvents (not its code): a block pick. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The block position, then whether to include its data. */
@Getter
public class WrapperPlayClientPickItemFromBlock extends PacketWrapper<WrapperPlayClientPickItemFromBlock> {
    private Vector3i blockPos;
    private boolean includeData;

    public WrapperPlayClientPickItemFromBlock(Vector3i blockPos, boolean includeData) {
        super(PacketType.Play.Client.PICK_ITEM_FROM_BLOCK);
        this.blockPos = blockPos;
        this.includeData = includeData;
    }

    @Override
    public void read() {
        blockPos = readBlockPosition();
        includeData = readBoolean();
    }

    @Override
    public void write() {
        writeBlockPosition(blockPos);
        writeBoolean(includeData);
    }
}
