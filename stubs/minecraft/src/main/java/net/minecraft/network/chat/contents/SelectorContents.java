/* Stands in for Minecraft (not its code): text naming the entities an entity selector picks. */
package net.minecraft.network.chat.contents;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** An entity selector, kept as its source text. */
public record SelectorContents(Selector selector, Optional<Component> separator, Map<String, Object> fields)
        implements ComponentContents {
    public String text() {
        return selector.source();
    }

    /** The selector as written. */
    public record Selector(String source) {
    }
}
