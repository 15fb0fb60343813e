/* Stands in for PacketEvents (not its code): a command suggestion request. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import lombok.Getter;

/** Transaction id (VarInt), then the text. */
@Getter
public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {
    private int transactionId;
    private String text;

    /** The block position is not on the wire. */
    public WrapperPlayClientTabComplete(int transactionId, String text, Vector3i blockPosition) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        this.transactionId = transactionId;
        // The block position is dropped; PacketEvents keeps it for getBlockPosition.
        this.text = text;
    }

    @Override
    public void read() {
        transactionId = readVarInt();
        text = readString();
    }

    @Override
    public void write() {
        writeVarInt(transactionId);
        writeString(text);
    }

    public Optional<Integer> getTransactionId() {
        return Optional.of(transactionId);
    }
}
