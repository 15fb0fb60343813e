/* Stands in for PacketEvents (not its code): the writable_book_content component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import java.util.List;
import lombok.Value;

/** A book being written: its pages. */
@Value
public class WritableBookContent {
    List<Filterable<String>> pages;
}
