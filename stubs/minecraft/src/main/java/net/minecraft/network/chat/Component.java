/* Stands in for Minecraft (not its code): a text component. */
package net.minecraft.network.chat;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Text content followed by sibling components. */
public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    /**
     * Translatable components give their key here, where Minecraft looks the key up in the loaded
     * language.
     */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(Map.of("translate", key)));
    }

    static MutableComponent empty() {
        return literal("");
    }
}
