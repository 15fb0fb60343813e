/* Stands in for Minecraft (not its code): a text component that can be built up. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Contents, siblings and the style fields kept as read, so a component writes back as it came. */
public final class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private final Map<String, Object> style = new LinkedHashMap<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public ComponentContents getContents() {
        return contents;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /** Style and other non-content fields, such as color or bold. */
    public Map<String, Object> style() {
        return style;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // Equality also compares style here, but hashCode leaves style out, unlike Minecraft's,
        // which hashes it too.
        return other instanceof MutableComponent component && contents.equals(component.contents)
                && siblings.equals(component.siblings) && ComponentSerialization.plainEquals(style, component.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, siblings);
    }

    @Override
    public String toString() {
        return "Component{" + contents + ", siblings=" + siblings + ", style=" + style + "}";
    }
}
