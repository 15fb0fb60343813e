/* Stands in for Mojang DataFixerUpper (not its code): two-way conversion between a type and data formats. */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Converts values to and from the plain value tree described in {@link DynamicOps}. */
public interface Codec<A> {
    Codec<Integer> INT = of((ops, value) -> value, (ops, plain) -> number(plain).intValue());
    Codec<Float> FLOAT = of((ops, value) -> value, (ops, plain) -> number(plain).floatValue());
    Codec<String> STRING = of((ops, value) -> value, (ops, plain) -> (String) plain);
    /** NBT stores booleans as bytes, so numbers are accepted when reading. */
    Codec<Boolean> BOOL = of((ops, value) -> value,
            (ops, plain) -> plain instanceof Boolean b ? b : number(plain).intValue() != 0);

    Object write(DynamicOps<?> ops, A value);

    A read(DynamicOps<?> ops, Object plain);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            // Unlike DataFixerUpper, which encodes straight into the format through the ops, this
            // stub first builds a plain value tree, then converts it, and turns any
            // RuntimeException into an error result.
            return DataResult.success(ops.create(write(ops, value)));
        } catch (RuntimeException failure) {
            return DataResult.error(String.valueOf(failure.getMessage()));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops, ops.plain(input)));
        } catch (RuntimeException failure) {
            return DataResult.error(failure + "");
        }
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of((ops, value) -> write(ops, from.apply(value)), (ops, plain) -> to.apply(read(ops, plain)));
    }

    /** The value as the only field of a map. */
    default Codec<A> fieldOf(String name) {
        // In this stub fieldOf gives a plain Codec over a one-entry map, unlike DataFixerUpper,
        // where it returns a MapCodec meant to be combined with other fields.
        return of((ops, value) -> Map.of(name, write(ops, value)), (ops, plain) -> read(ops, map(plain).get(name)));
    }

    default Codec<List<A>> listOf() {
        return of((ops, values) -> {
            List<Object> out = new ArrayList<>();
            for (A value : values) out.add(write(ops, value));
            return out;
        }, (ops, plain) -> {
            List<A> out = new ArrayList<>();
            for (Object element : (List<?>) plain) out.add(read(ops, element));
            return List.copyOf(out);
        });
    }

    static <A> Codec<A> of(BiFunction<DynamicOps<?>, A, Object> write, BiFunction<DynamicOps<?>, Object, A> read) {
        return new Codec<>() {
            public Object write(DynamicOps<?> ops, A value) {
                return write.apply(ops, value);
            }

            public A read(DynamicOps<?> ops, Object plain) {
                return read.apply(ops, plain);
            }
        };
    }

    static Number number(Object plain) {
        if (plain instanceof Boolean b) return b ? 1 : 0;
        if (!(plain instanceof Number number)) throw new IllegalArgumentException("not a number: " + plain);
        return number;
    }

    /** Reads a field of a map, or null when absent. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object plain) {
        if (!(plain instanceof Map<?, ?> map)) throw new IllegalArgumentException("not a map: " + plain);
        return (Map<String, Object>) map;
    }
}
