/* Stands in for PacketEvents (not its code): the acknowledgement of block changes up to a sequence. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The sequence, a VarInt. */
@Getter
public class WrapperPlayServerAcknowledgeBlockChanges extends PacketWrapper<WrapperPlayServerAcknowledgeBlockChanges> {
    private int sequence;

    public WrapperPlayServerAcknowledgeBlockChanges(int sequence) {
        super(PacketType.Play.Server.ACKNOWLEDGE_BLOCK_CHANGES);
        this.sequence = sequence;
    }

    @Override
    public void read() {
        sequence = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(sequence);
    }
}
