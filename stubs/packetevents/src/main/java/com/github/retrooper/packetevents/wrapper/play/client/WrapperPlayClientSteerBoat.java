/* Stands in for PacketEvents (not its code): the boat paddle state. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Whether the left and the right paddle turn. */
@Getter
public class WrapperPlayClientSteerBoat extends PacketWrapper<WrapperPlayClientSteerBoat> {
    private boolean leftPaddleTurning;
    private boolean rightPaddleTurning;

    public WrapperPlayClientSteerBoat(boolean leftPaddleTurning, boolean rightPaddleTurning) {
        super(PacketType.Play.Client.STEER_BOAT);
        this.leftPaddleTurning = leftPaddleTurning;
        this.rightPaddleTurning = rightPaddleTurning;
    }

    @Override
    public void read() {
        leftPaddleTurning = readBoolean();
        rightPaddleTurning = readBoolean();
    }

    @Override
    public void write() {
        writeBoolean(leftPaddleTurning);
        writeBoolean(rightPaddleTurning);
    }
}
