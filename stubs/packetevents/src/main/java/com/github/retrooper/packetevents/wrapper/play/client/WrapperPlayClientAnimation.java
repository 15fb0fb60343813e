/* Stands in for PacketEvents (not its code): a swing of a hand. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The hand, a VarInt. */
@Getter
public class WrapperPlayClientAnimation extends PacketWrapper<WrapperPlayClientAnimation> {
    private InteractionHand hand;

    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(PacketType.Play.Client.ANIMATION);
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
