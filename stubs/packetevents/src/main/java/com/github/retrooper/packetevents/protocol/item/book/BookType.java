/* Stands in for PacketEvents (not its code): the recipe book types in wire order. */
package com.github.retrooper.packetevents.protocol.item.book;

/** A recipe book; its id is the wire id. */
public enum BookType {
    CRAFTING, FURNACE, BLAST_FURNACE, SMOKER;

    public int getId() {
        return ordinal();
    }
}
