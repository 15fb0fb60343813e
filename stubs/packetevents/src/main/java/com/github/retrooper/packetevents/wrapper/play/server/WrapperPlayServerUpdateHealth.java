/* Stands in for PacketEvents (not its code): health and food. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Health (float), food (VarInt), saturation (float). */
@Getter
public class WrapperPlayServerUpdateHealth extends PacketWrapper<WrapperPlayServerUpdateHealth> {
    private float health;
    private int food;
    private float foodSaturation;

    /**
     * No constructor takes a PacketSendEvent here, unlike PacketEvents, whose wrappers can be
     * built from one.
     */
    public WrapperPlayServerUpdateHealth(float health, int food, float foodSaturation) {
        super(PacketType.Play.Server.UPDATE_HEALTH);
        this.health = health;
        this.food = food;
        this.foodSaturation = foodSaturation;
    }

    @Override
    public void read() {
        health = readFloat();
        food = readVarInt();
        foodSaturation = readFloat();
    }

    @Override
    public void write() {
        writeFloat(health);
        writeVarInt(food);
        writeFloat(foodSaturation);
    }
}
