/* Stands in for PacketEvents (not its code): an interaction with an entity. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import lombok.Getter;

/** Entity id and hand (VarInts), the interaction point relative to the entity (three floats), then whether sneaking. */
@Getter
public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    private int entityId;
    private InteractionHand hand;
    private Vector3d location;
    private boolean sneaking;

    public WrapperPlayClientInteractEntity(int entityId, InteractionHand hand, Vector3d location, boolean sneaking) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.hand = hand;
        this.location = location;
        this.sneaking = sneaking;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        hand = readEnum(InteractionHand.values());
        location = new Vector3d(readFloat(), readFloat(), readFloat());
        sneaking = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeEnum(hand);
        writeFloat((float) location.x);
        writeFloat((float) location.y);
        writeFloat((float) location.z);
        writeBoolean(sneaking);
    }

    /**
     * Never empty in this stub, which reads one fixed layout, whereas PacketEvents gives empty for
     * client versions whose packet lacks the sneaking flag.
     */
    public Optional<Boolean> isSneaking() {
        return Optional.of(sneaking);
    }
}
