/* Stands in for PacketEvents (not its code): a book opened for reading. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The hand, a VarInt. */
@Getter
public class WrapperPlayServerOpenBook extends PacketWrapper<WrapperPlayServerOpenBook> {
    private InteractionHand hand;

    public WrapperPlayServerOpenBook(InteractionHand hand) {
        super(PacketType.Play.Server.OPEN_BOOK);
        this.hand = hand;
    }

    @Override
    public void read() {
        hand = readEnum(InteractionHand.values());
    }

    @Override
    public void write() {
        writeEnum(hand);
    }
}
