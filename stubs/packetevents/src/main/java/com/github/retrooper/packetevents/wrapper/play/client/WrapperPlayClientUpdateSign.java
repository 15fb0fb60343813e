/* Stands in for PacketEvents (not its code): sign text. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The block position, the side (true for front), then four lines. */
@Getter
public class WrapperPlayClientUpdateSign extends PacketWrapper<WrapperPlayClientUpdateSign> {
    private Vector3i blockPosition;
    private boolean frontText;
    private String[] textLines;

    public WrapperPlayClientUpdateSign(Vector3i blockPosition, String[] textLines, boolean frontText) {
        super(PacketType.Play.Client.UPDATE_SIGN);
        this.blockPosition = blockPosition;
        this.frontText = frontText;
        this.textLines = textLines;
    }

    @Override
    public void read() {
        blockPosition = readBlockPosition();
        // This stub always reads the side flag, but PacketEvents reads it only on protocol
        // versions with two-sided signs.
        frontText = readBoolean();
        textLines = new String[] {readString(), readString(), readString(), readString()};
    }

    @Override
    public void write() {
        writeBlockPosition(blockPosition);
        writeBoolean(frontText);
        for (String line : textLines) writeString(line);
    }
}
