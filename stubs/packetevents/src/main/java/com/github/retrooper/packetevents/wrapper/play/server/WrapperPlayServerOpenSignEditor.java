/* Stands in for PacketEvents (not its code): a sign editor opening. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The sign position, then the side (true for front). */
@Getter
public class WrapperPlayServerOpenSignEditor extends PacketWrapper<WrapperPlayServerOpenSignEditor> {
    private Vector3i position;
    private boolean frontText;

    public WrapperPlayServerOpenSignEditor(Vector3i position, boolean frontText) {
        super(PacketType.Play.Server.OPEN_SIGN_EDITOR);
        this.position = position;
        this.frontText = frontText;
    }

    @Override
    public void read() {
        position = readBlockPosition();
        // Always read; PacketEvents reads it only on newer servers.
        frontText = readBoolean();
    }

    @Override
    public void write() {
        writeBlockPosition(position);
        writeBoolean(frontText);
    }
}
