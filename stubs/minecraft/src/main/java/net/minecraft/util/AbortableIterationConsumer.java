/* Stands in for Minecraft (not its code): a consumer that can stop an iteration. */
package net.minecraft.util;

import java.util.function.Consumer;

/** Accepts values and says whether to go on. */
@FunctionalInterface
public interface AbortableIterationConsumer<T> {
    Continuation accept(T value);

    static <T> AbortableIterationConsumer<T> forConsumer(Consumer<T> consumer) {
        return value -> {
            consumer.accept(value);
            return Continuation.CONTINUE;
        };
    }

    /** Go on or stop. */
    enum Continuation {
        CONTINUE, ABORT;

        public boolean shouldAbort() {
            return this == ABORT;
        }
    }
}
