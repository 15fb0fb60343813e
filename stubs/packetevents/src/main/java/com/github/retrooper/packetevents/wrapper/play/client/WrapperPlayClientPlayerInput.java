/* Stands in for PacketEvents (not its code): the movement keys held. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** A flags byte: forward 0x01, backward 0x02, left 0x04, right 0x08, jump 0x10, shift 0x20, sprint 0x40. */
@Getter
public class WrapperPlayClientPlayerInput extends PacketWrapper<WrapperPlayClientPlayerInput> {
    private boolean forward;
    private boolean backward;
    private boolean left;
    private boolean right;
    private boolean jump;
    private boolean shift;
    private boolean sprint;

    public WrapperPlayClientPlayerInput(boolean forward, boolean backward, boolean left, boolean right, boolean jump,
            boolean shift, boolean sprint) {
        super(PacketType.Play.Client.PLAYER_INPUT);
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.shift = shift;
        this.sprint = sprint;
    }

    /**
     * Decodes only the flags-byte layout, whereas PacketEvents also decodes the older layout of
     * movement floats followed by flags for clients that send it.
     */
    @Override
    public void read() {
        int flags = readByte();
        forward = (flags & 0x01) != 0;
        backward = (flags & 0x02) != 0;
        left = (flags & 0x04) != 0;
        right = (flags & 0x08) != 0;
        jump = (flags & 0x10) != 0;
        shift = (flags & 0x20) != 0;
        sprint = (flags & 0x40) != 0;
    }

    @Override
    public void write() {
        writeByte((forward ? 0x01 : 0) | (backward ? 0x02 : 0) | (left ? 0x04 : 0) | (right ? 0x08 : 0) | (jump ? 0x10 : 0)
            | (shift ? 0x20 : 0) | (sprint ? 0x40 : 0));
    }
}
