/* Stands in for PacketEvents (not its code): a text with an optional filtered version. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import lombok.Value;

/** A raw value and its filtered version (null when none). */
@Value
public class Filterable<T> {
    T raw;
    T filtered;
}
