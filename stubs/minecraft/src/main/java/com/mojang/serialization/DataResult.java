/* Stands in for Mojang DataFixerUpper (not its code): a value or an error message. */
package com.mojang.serialization;

import java.util.Optional;

/** Result of an encode or decode: either a value or the reason it failed. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Takes the message itself, where DataFixerUpper takes a Supplier of it.
     */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public boolean isSuccess() {
        return error == null;
    }
}
