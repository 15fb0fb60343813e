/* Stands in for Minecraft (not its code): the NBT data format for codecs. */
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts plain value trees to NBT and back; booleans become bytes. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    public Tag create(Object plain) {
        return switch (plain) {
            case Tag tag -> tag;
            case Boolean b -> new ValueTag(Tag.TAG_BYTE, (byte) (b ? 1 : 0));
            case Byte b -> new ValueTag(Tag.TAG_BYTE, b);
            case Short s -> new ValueTag(Tag.TAG_SHORT, s);
            case Integer i -> new ValueTag(Tag.TAG_INT, i);
            case Long l -> new ValueTag(Tag.TAG_LONG, l);
            case Float f -> new ValueTag(Tag.TAG_FLOAT, f);
            case Double d -> new ValueTag(Tag.TAG_DOUBLE, d);
            case Number n -> new ValueTag(Tag.TAG_DOUBLE, n.doubleValue());
            case String s -> new ValueTag(Tag.TAG_STRING, s);
            case byte[] bytes -> new ValueTag(Tag.TAG_BYTE_ARRAY, bytes.clone());
            case int[] ints -> new ValueTag(Tag.TAG_INT_ARRAY, ints.clone());
            case long[] longs -> new ValueTag(Tag.TAG_LONG_ARRAY, longs.clone());
            case List<?> list -> new ListTag(list.stream().map(this::create).toList());
            case Map<?, ?> map -> {
                CompoundTag compound = new CompoundTag();
                map.forEach((key, value) -> compound.put((String) key, create(value)));
                yield compound;
            }
            default -> throw new IllegalArgumentException("cannot write as NBT: " + plain);
        };
    }

    public Object plain(Tag tag) {
        return switch (tag) {
            case ValueTag value -> value.value();
            case ListTag list -> {
                List<Object> values = new ArrayList<>();
                for (Tag element : list.values()) values.add(plain(element));
                yield values;
            }
            case CompoundTag compound -> {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String key : compound.keySet()) values.put(key, plain(compound.get(key)));
                yield values;
            }
            default -> throw new IllegalArgumentException("unknown tag " + tag);
        };
    }
}
