/* Stands in for PacketEvents (not its code): the world time. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.clock.ClockUpdate;
import com.github.retrooper.packetevents.protocol.world.clock.WorldClock;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Map;
import lombok.Getter;

/**
 * The world age (long), then a VarInt count of clocks: clock id (VarInt), total ticks (VarLong), partial tick and rate
 * (floats).
 */
@Getter
public class WrapperPlayServerTimeUpdate extends PacketWrapper<WrapperPlayServerTimeUpdate> {
    private long worldAge;
    private Map<WorldClock, ClockUpdate> clockUpdates;

    public WrapperPlayServerTimeUpdate(long worldAge, Map<WorldClock, ClockUpdate> clockUpdates) {
        super(PacketType.Play.Server.TIME_UPDATE);
        this.worldAge = worldAge;
        this.clockUpdates = clockUpdates;
    }

    @Override
    public void read() {
        worldAge = readLong();
        var clocks = registry(WorldClock.VANILLA);
        clockUpdates = readMap(packet -> packet.readMappedEntity(clocks),
            packet -> new ClockUpdate(packet.readVarLong(), packet.readFloat(), packet.readFloat()));
    }

    @Override
    public void write() {
        writeLong(worldAge);
        writeMap(clockUpdates, PacketWrapper::writeMappedEntity, (packet, clock) -> {
            packet.writeVarLong(clock.getTotalTicks());
            packet.writeFloat(clock.getPartialTick());
            packet.writeFloat(clock.getRate());
        });
    }
}
