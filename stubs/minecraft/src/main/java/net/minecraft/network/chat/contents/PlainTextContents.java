/* Stands in for Minecraft (not its code): literal text. */
package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.ComponentContents;

/** Literal text content. */
public interface PlainTextContents extends ComponentContents {
    /**
     * Empty text gives a new Literal here, unlike Minecraft's shared empty instance.
     */
    static PlainTextContents create(String text) {
        return new Literal(text);
    }

    /** Literal text. */
    record Literal(String text) implements PlainTextContents {
        public Map<String, Object> fields() {
            return Map.of("text", text);
        }
    }
}
