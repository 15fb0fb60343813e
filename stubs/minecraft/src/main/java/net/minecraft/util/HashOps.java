/* Stands in for Minecraft (not its code): hashes data values, as hashed item stacks carry them. */
package net.minecraft.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A data format whose values are hashes: each value feeds a type marker byte and its content
 * (little-endian numbers, length and UTF-16 units of strings) into the hash; lists feed their
 * elements' hashes between start and end markers; maps feed (key hash, value hash) pairs sorted by
 * those hashes. Hashes cannot be read back.
 */
public final class HashOps implements DynamicOps<HashCode> {
    public static final HashOps CRC32C_INSTANCE = new HashOps(Hashing.crc32c());
    private static final byte EMPTY = 1, MAP_START = 2, MAP_END = 3, LIST_START = 4, LIST_END = 5, BYTE = 6, SHORT = 7,
            INT = 8, LONG = 9, FLOAT = 10, DOUBLE = 11, STRING = 12, BOOLEAN = 13, BYTE_ARRAY_START = 14,
            BYTE_ARRAY_END = 15, INT_ARRAY_START = 16, INT_ARRAY_END = 17, LONG_ARRAY_START = 18, LONG_ARRAY_END = 19;
    private static final Comparator<HashCode> ORDER = Comparator.comparingLong(HashCode::padToLong);
    private final HashFunction function;

    private HashOps(HashFunction function) {
        this.function = function;
    }

    public HashCode create(Object plain) {
        Hasher hasher = function.newHasher();
        switch (plain) {
            case null -> hasher.putByte(EMPTY);
            case Map<?, ?> map -> {
                List<HashCode[]> entries = new ArrayList<>();
                map.forEach((key, value) -> entries.add(new HashCode[] {create(key), create(value)}));
                entries.sort(Comparator.<HashCode[], HashCode>comparing(entry -> entry[0], ORDER)
                        .thenComparing(entry -> entry[1], ORDER));
                hasher.putByte(MAP_START);
                entries.forEach(entry -> hasher.putBytes(entry[0].asBytes()).putBytes(entry[1].asBytes()));
                hasher.putByte(MAP_END);
            }
            case List<?> list -> {
                hasher.putByte(LIST_START);
                list.forEach(element -> hasher.putBytes(create(element).asBytes()));
                hasher.putByte(LIST_END);
            }
            case Boolean value -> hasher.putByte(BOOLEAN).putBoolean(value);
            case Byte value -> hasher.putByte(BYTE).putByte(value);
            case Short value -> hasher.putByte(SHORT).putShort(value);
            case Integer value -> hasher.putByte(INT).putInt(value);
            case Long value -> hasher.putByte(LONG).putLong(value);
            case Float value -> hasher.putByte(FLOAT).putFloat(value);
            case Double value -> hasher.putByte(DOUBLE).putDouble(value);
            case String value -> hasher.putByte(STRING).putInt(value.length()).putUnencodedChars(value);
            case byte[] values -> hasher.putByte(BYTE_ARRAY_START).putBytes(values).putByte(BYTE_ARRAY_END);
            case int[] values -> {
                hasher.putByte(INT_ARRAY_START);
                for (int value : values) hasher.putInt(value);
                hasher.putByte(INT_ARRAY_END);
            }
            case long[] values -> {
                hasher.putByte(LONG_ARRAY_START);
                for (long value : values) hasher.putLong(value);
                hasher.putByte(LONG_ARRAY_END);
            }
            default -> throw new IllegalArgumentException("cannot hash " + plain);
        }
        return hasher.hash();
    }

    public Object plain(HashCode value) {
        throw new UnsupportedOperationException("hashes cannot be read back");
    }
}
