/* Stands in for PacketEvents (not its code): a component patch as hashes, as clients report it. */
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import java.util.Map;
import java.util.Set;
import lombok.Value;

/** Added components with their CRC32C value hashes, and removed component types. */
@Value
public class HashedComponentPatch {
    Map<ComponentType<?>, Integer> addedComponents;
    Set<ComponentType<?>> removedComponents;
}
