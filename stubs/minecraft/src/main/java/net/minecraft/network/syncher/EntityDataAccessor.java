/* Stands in for Minecraft (not its code): the id and serializer of one synched entity value. */
package net.minecraft.network.syncher;

/** A synched value's index and how it is written. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
