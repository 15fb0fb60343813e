/* Stands in for PacketEvents (not its code): the id of a recipe in the client's recipe book. */
package com.github.retrooper.packetevents.protocol.recipe;

/** A recipe display id, a VarInt on the wire. */
public record RecipeDisplayId(int getId) {
}
