/* Stands in for PacketEvents (not its code): an item use. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Hand and sequence (VarInts), then yaw and pitch (floats). */
@Getter
public class WrapperPlayClientUseItem extends PacketWrapper<WrapperPlayClientUseItem> {
    private InteractionHand hand;
    private int sequence;
    private float yaw;
    private float pitch;

    public WrapperPlayClientUseItem(InteractionHand hand) {
        super(PacketType.Play.Client.USE_ITEM);
        this.hand = hand;
    }

    @Override
    public void read() {
        hand = readEnum(InteractionHand.values());
        // Always read here, but PacketEvents skips sequence, yaw and pitch on older protocol
        // versions that lack them.
        sequence = readVarInt();
        yaw = readFloat();
        pitch = readFloat();
    }

    @Override
    public void write() {
        writeEnum(hand);
        writeVarInt(sequence);
        writeFloat(yaw);
        writeFloat(pitch);
    }
}
