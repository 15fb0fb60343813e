/* Stands in for PacketEvents (not its code): an item cooldown. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The cooldown group, then the ticks (VarInt). */
@Getter
public class WrapperPlayServerSetCooldown extends PacketWrapper<WrapperPlayServerSetCooldown> {
    private ResourceLocation cooldownGroup;
    private int cooldownTicks;

    public WrapperPlayServerSetCooldown(ResourceLocation cooldownGroup, int cooldownTicks) {
        super(PacketType.Play.Server.SET_COOLDOWN);
        this.cooldownGroup = cooldownGroup;
        this.cooldownTicks = cooldownTicks;
    }

    @Override
    public void read() {
        cooldownGroup = readIdentifier();
        cooldownTicks = readVarInt();
    }

    @Override
    public void write() {
        writeIdentifier(cooldownGroup);
        writeVarInt(cooldownTicks);
    }
}
