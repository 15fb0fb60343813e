/* Stands in for Minecraft (not its code): reads a value from a buffer. */
package net.minecraft.network.codec;

/** Reads one value. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
