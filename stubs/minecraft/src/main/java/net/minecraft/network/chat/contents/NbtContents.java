/* Stands in for Minecraft (not its code): text shown as an NBT path lookup. */
package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.ComponentContents;

/** An NBT value lookup, kept as read. */
public record NbtContents(Map<String, Object> fields) implements ComponentContents {
    /** Resolving needs world data the client reads elsewhere, so nothing is shown. */
    public String text() {
        return "";
    }
}
