/* Stands in for PacketEvents (not its code): an item use on a block. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import lombok.Getter;

/**
 * Hand (VarInt), block position, face (VarInt), cursor within the block (three floats), inside block, world border
 * hit, sequence (VarInt).
 */
@Getter
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    private InteractionHand hand;
    private Vector3i blockPosition;
    private int faceId;
    private Vector3f cursorPosition;
    private boolean insideBlock;
    private boolean worldBorderHit;
    private int sequence;

    /** The stack argument is not on the wire. */
    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, BlockFace face,
            Vector3f cursorPosition, ItemStack itemStack, boolean insideBlock, boolean worldBorderHit, int sequence) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.faceId = face.ordinal();
        this.cursorPosition = cursorPosition;
        this.insideBlock = insideBlock;
        this.worldBorderHit = worldBorderHit;
        this.sequence = sequence;
    }

    @Override
    public void read() {
        hand = readEnum(InteractionHand.values());
        blockPosition = readBlockPosition();
        faceId = readVarInt();
        cursorPosition = new Vector3f(readFloat(), readFloat(), readFloat());
        insideBlock = readBoolean();
        worldBorderHit = readBoolean();
        sequence = readVarInt();
    }

    @Override
    public void write() {
        writeEnum(hand);
        writeBlockPosition(blockPosition);
        writeVarInt(faceId);
        writeFloat(cursorPosition.x);
        writeFloat(cursorPosition.y);
        writeFloat(cursorPosition.z);
        writeBoolean(insideBlock);
        writeBoolean(worldBorderHit);
        writeVarInt(sequence);
    }

    /**
     * Never empty in this stub, which reads one fixed layout, whereas PacketEvents gives empty,
     * here and for the world border flag, on client versions lacking the field.
     */
    public Optional<Boolean> getInsideBlock() {
        return Optional.of(insideBlock);
    }

    public Optional<Boolean> getWorldBorderHit() {
        return Optional.of(worldBorderHit);
    }
}
