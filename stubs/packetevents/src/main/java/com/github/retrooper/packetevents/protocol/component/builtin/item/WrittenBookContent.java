/* Stands in for PacketEvents (not its code): the written_book_content component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import java.util.List;
import lombok.Value;
import net.kyori.adventure.text.Component;

/** A signed book: title, author, generation, pages and whether its pages are resolved. */
@Value
public class WrittenBookContent {
    Filterable<String> title;
    String author;
    int generation;
    List<Filterable<Component>> pages;
    boolean resolved;
}
