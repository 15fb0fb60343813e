/* Stands in for PacketEvents (not its code): a player command (sprinting, leaving a bed, horse jumps). */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Entity id, action and jump boost, VarInts. */
@Getter
public class WrapperPlayClientEntityAction extends PacketWrapper<WrapperPlayClientEntityAction> {
    private int entityId;
    private Action action;
    private int jumpBoost;

    public WrapperPlayClientEntityAction(int entityId, Action action, int jumpBoost) {
        super(PacketType.Play.Client.ENTITY_ACTION);
        this.entityId = entityId;
        this.action = action;
        this.jumpBoost = jumpBoost;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        action = readEnum(Action.values());
        jumpBoost = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeEnum(action);
        writeVarInt(jumpBoost);
    }

    /** The actions in wire order. */
    public enum Action {
        LEAVE_BED, START_SPRINTING, STOP_SPRINTING, START_JUMPING_WITH_HORSE, STOP_JUMPING_WITH_HORSE,
        OPEN_HORSE_INVENTORY, START_FLYING_WITH_ELYTRA
    }
}
