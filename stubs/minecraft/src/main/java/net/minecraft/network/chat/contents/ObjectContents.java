/* Stands in for Minecraft (not its code): a sprite or player head shown inside text. */
package net.minecraft.network.chat.contents;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** An object shown in text, with an optional text fallback. */
public record ObjectContents(Info contents, Optional<Component> fallback, Map<String, Object> fields)
        implements ComponentContents {
    public String text() {
        return fallback.map(Component::getString).orElseGet(contents::defaultFallback);
    }

    /** What the object is; its fallback text names it. */
    public interface Info {
        String defaultFallback();
    }

    /** An atlas sprite or a player head, described by its fields. */
    public record Described(Map<String, Object> description) implements Info {
        public String defaultFallback() {
            Object sprite = description.getOrDefault("sprite", description.get("player"));
            return "[" + (sprite instanceof String name ? name : "object") + "]";
        }
    }
}
