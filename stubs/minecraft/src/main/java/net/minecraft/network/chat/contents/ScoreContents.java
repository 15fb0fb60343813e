/* Stands in for Minecraft (not its code): text shown as a scoreboard score. */
package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.ComponentContents;

/** A scoreboard score lookup, kept as read. */
public record ScoreContents(Map<String, Object> fields) implements ComponentContents {
    /** Resolving needs world data the client reads elsewhere, so nothing is shown. */
    public String text() {
        return "";
    }
}
