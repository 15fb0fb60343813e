/* Stands in for Mojang DataFixerUpper (not its code): a data format codecs write into and read from. */
package com.mojang.serialization;

/**
 * A data format. Codecs work on a plain value tree (Map with String keys, List, String, boxed
 * numbers, Boolean, byte[]/int[]/long[]); an ops object converts that tree to and from its own form.
 */
public interface DynamicOps<T> {
    /** Converts a plain value tree into this format. */
    T create(Object plain);

    /** Converts a value of this format back into a plain value tree. */
    Object plain(T value);
}
