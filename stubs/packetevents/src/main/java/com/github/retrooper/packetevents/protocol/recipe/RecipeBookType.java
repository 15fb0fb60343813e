/* Stands in for PacketEvents (not its code): the recipe book types in wire order. */
package com.github.retrooper.packetevents.protocol.recipe;

/** A recipe book; its ordinal is its position in the settings packet. */
public enum RecipeBookType {
    CRAFTING, FURNACE, BLAST_FURNACE, SMOKER
}
