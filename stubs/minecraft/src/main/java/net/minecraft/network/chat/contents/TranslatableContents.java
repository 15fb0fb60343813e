/* Stands in for Minecraft (not its code): text shown as its translation key. */
package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.ComponentContents;

/** Content resolved by the client; shown here as its key, and kept as read. */
public record TranslatableContents(Map<String, Object> fields) implements ComponentContents {
    public String text() {
        Object value = fields.get("translate");
        return value instanceof String text ? text : "";
    }
}
