/* Stands in for PacketEvents (not its code): the simulation distance. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The distance, a VarInt. */
@Getter
public class WrapperPlayServerUpdateSimulationDistance extends PacketWrapper<WrapperPlayServerUpdateSimulationDistance> {
    /**
     * The field has no setter in this stub, unlike PacketEvents' wrapper.
     */
    private int simulationDistance;

    public WrapperPlayServerUpdateSimulationDistance(int simulationDistance) {
        super(PacketType.Play.Server.UPDATE_SIMULATION_DISTANCE);
        this.simulationDistance = simulationDistance;
    }

    @Override
    public void read() {
        simulationDistance = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(simulationDistance);
    }
}
