/* Stands in for Minecraft (not its code): writes a value to a buffer. */
package net.minecraft.network.codec;

/** Writes one value. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
