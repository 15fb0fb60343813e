/* Stands in for PacketEvents (not its code): a player action (digging, dropping, swapping, stabbing). */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Action (VarInt), block position, face (byte), sequence (VarInt). */
@Getter
public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    private DiggingAction action;
    private Vector3i blockPosition;
    private int blockFaceId;
    private int sequence;

    public WrapperPlayClientPlayerDigging(DiggingAction action, Vector3i blockPosition, BlockFace blockFace,
            int sequence) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
        this.blockPosition = blockPosition;
        this.blockFaceId = blockFace.ordinal();
        this.sequence = sequence;
    }

    /**
     * Reads one fixed layout, whereas PacketEvents picks the fields by client version and reads
     * the sequence only where the protocol carries one.
     */
    @Override
    public void read() {
        action = readEnum(DiggingAction.values());
        blockPosition = readBlockPosition();
        blockFaceId = readByte();
        sequence = readVarInt();
    }

    @Override
    public void write() {
        writeEnum(action);
        writeBlockPosition(blockPosition);
        writeByte(blockFaceId);
        writeVarInt(sequence);
    }

    public BlockFace getBlockFace() {
        return BlockFace.getBlockFaceByValue(blockFaceId);
    }
}
