/* Stands in for Minecraft (not its code): text shown as a key binding's name. */
package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.ComponentContents;

/** Content resolved by the client; shown here as the key name, and kept as read. */
public record KeybindContents(Map<String, Object> fields) implements ComponentContents {
    public String text() {
        Object value = fields.get("keybind");
        return value instanceof String text ? text : "";
    }
}
