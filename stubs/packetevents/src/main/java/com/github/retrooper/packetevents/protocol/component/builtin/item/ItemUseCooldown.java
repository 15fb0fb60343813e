/* Stands in for PacketEvents (not its code): the use_cooldown component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import java.util.Optional;
import lombok.Value;

/** A use cooldown in seconds, with an optional cooldown group. */
@Value
public class ItemUseCooldown {
    float seconds;
    Optional<ResourceLocation> cooldownGroup;
}
