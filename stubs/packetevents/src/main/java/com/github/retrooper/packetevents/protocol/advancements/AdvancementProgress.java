/* Stands in for PacketEvents (not its code): an advancement's progress. */
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Map;
import lombok.Value;

/** Criteria by name with the time they were obtained (epoch millis, null when not obtained). */
@Value
public class AdvancementProgress {
    Map<String, Long> criteria;

    public static AdvancementProgress read(PacketWrapper<?> packet) {
        return new AdvancementProgress(packet.readMap(PacketWrapper::readString, p -> p.readOptional(PacketWrapper::readLong)));
    }

    public static void write(PacketWrapper<?> packet, AdvancementProgress progress) {
        packet.writeMap(progress.criteria, PacketWrapper::writeString, (p, time) -> p.writeOptional(time, PacketWrapper::writeLong));
    }
}
