/* Stands in for PacketEvents (not its code): the player's death. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;
import net.kyori.adventure.text.Component;

/** The dead player's entity id (VarInt), then the death message. */
@Getter
public class WrapperPlayServerDeathCombatEvent extends PacketWrapper<WrapperPlayServerDeathCombatEvent> {
    private int playerId;
    private Component deathMessage;

    /** The killer id is not on the wire. */
    public WrapperPlayServerDeathCombatEvent(int playerId, Integer killerId, Component deathMessage) {
        // This stub drops killerId; PacketEvents keeps it as a field.
        super(PacketType.Play.Server.DEATH_COMBAT_EVENT);
        this.playerId = playerId;
        this.deathMessage = deathMessage;
    }

    @Override
    public void read() {
        playerId = readVarInt();
        deathMessage = readComponent();
    }

    @Override
    public void write() {
        writeVarInt(playerId);
        writeComponent(deathMessage);
    }
}
