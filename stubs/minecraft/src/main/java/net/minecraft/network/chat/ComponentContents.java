/* Stands in for Minecraft (not its code): what a text component shows before its siblings. */
package net.minecraft.network.chat;

import java.util.Map;

/** The own content of a text component. */
public interface ComponentContents {
    /** The text shown, without resolving translations, scores or selectors. */
    String text();

    /** The fields of the content in the text component data form. */
    Map<String, Object> fields();
}
