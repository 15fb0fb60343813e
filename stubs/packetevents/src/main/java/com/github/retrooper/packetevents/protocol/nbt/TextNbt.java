/* Stands in for PacketEvents (not its code): text components as network NBT, converted to and from Adventure. */
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentBuilder;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.ScoreComponent;
import net.kyori.adventure.text.SelectorComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * The text component NBT format: a string tag for plain text, a list for siblings, or a compound with the
 * content (text, translate + with + fallback, keybind, selector, score), style (color, bold, italic,
 * underlined, strikethrough, obfuscated, font, insertion, click_event, hover_event show_text) and extra.
 */
public final class TextNbt {

    private TextNbt() {
    }

    public static Component read(Object tag) {
        if (tag instanceof List<?> list) {
            Component joined = list.isEmpty() ? Component.empty() : read(list.getFirst());
            for (Object sibling : list.subList(Math.min(1, list.size()), list.size())) joined = joined.append(read(sibling));
            return joined;
        }
        if (!(tag instanceof Map<?, ?> map)) return Component.text(String.valueOf(tag));
        ComponentBuilder<?, ?> builder;
        if (map.get("text") instanceof String text) {
            builder = Component.text().content(text);
        } else if (map.get("translate") instanceof String key) {
            TranslatableComponent.Builder translatable = Component.translatable().key(key);
            if (map.get("fallback") instanceof String fallback) translatable.fallback(fallback);
            if (map.get("with") instanceof List<?> with) translatable.arguments(with.stream().map(TextNbt::read).toList());
            builder = translatable;
        } else if (map.get("keybind") instanceof String keybind) {
            builder = Component.keybind().keybind(keybind);
        } else if (map.get("selector") instanceof String selector) {
            builder = Component.selector().pattern(selector);
        } else if (map.get("score") instanceof Map<?, ?> score) {
            builder = Component.score().name((String) score.get("name")).objective((String) score.get("objective"));
        } else {
            builder = Component.text();
        }
        Style.Builder style = Style.style();
        if (map.get("color") instanceof String color) {
            style.color(color.startsWith("#") ? TextColor.fromHexString(color) : NamedTextColor.NAMES.value(color));
        }
        for (TextDecoration decoration : TextDecoration.values()) {
            if (map.get(decoration.toString()) instanceof Byte flag) style.decoration(decoration, flag != 0);
        }
        if (map.get("font") instanceof String font) style.font(Key.key(font));
        if (map.get("insertion") instanceof String insertion) style.insertion(insertion);
        if (map.get("click_event") instanceof Map<?, ?> click) style.clickEvent(click(click));
        // Only show_text hover events are read in this stub; show_item and show_entity are
        // dropped, unlike PacketEvents' own NBT component serializer, which reads those actions
        // too.
        if (map.get("hover_event") instanceof Map<?, ?> hover && "show_text".equals(hover.get("action"))) {
            style.hoverEvent(HoverEvent.showText(read(hover.get("value"))));
        }
        builder.style(style.build());
        if (map.get("extra") instanceof List<?> extra) for (Object child : extra) builder.append(read(child));
        return builder.build();
    }

    private static ClickEvent click(Map<?, ?> click) {
        Object action = click.get("action");
        return switch (String.valueOf(action)) {
            case "open_url" -> ClickEvent.openUrl((String) click.get("url"));
            case "run_command" -> ClickEvent.runCommand((String) click.get("command"));
            case "suggest_command" -> ClickEvent.suggestCommand((String) click.get("command"));
            case "change_page" -> ClickEvent.changePage(((Number) click.get("page")).intValue());
            case "copy_to_clipboard" -> ClickEvent.copyToClipboard((String) click.get("value"));
            default -> null;
        };
    }

    public static Object write(Component component) {
        Style style = component.style();
        if (component instanceof TextComponent text && style.isEmpty() && component.children().isEmpty()) {
            return text.content();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        switch (component) {
            case TextComponent text -> map.put("text", text.content());
            case TranslatableComponent translatable -> {
                map.put("translate", translatable.key());
                if (translatable.fallback() != null) map.put("fallback", translatable.fallback());
                if (!translatable.arguments().isEmpty()) {
                    map.put("with", list(translatable.arguments().stream().map(argument -> write(argument.asComponent())).toList()));
                }
            }
            case KeybindComponent keybind -> map.put("keybind", keybind.keybind());
            case SelectorComponent selector -> map.put("selector", selector.pattern());
            case ScoreComponent score -> map.put("score", Map.of("name", score.name(), "objective", score.objective()));
            default -> map.put("text", "");
        }
        TextColor color = style.color();
        if (color != null) map.put("color", color instanceof NamedTextColor named ? named.toString() : color.asHexString());
        style.decorations().forEach((decoration, state) -> {
            if (state != TextDecoration.State.NOT_SET) map.put(decoration.toString(), (byte) (state == TextDecoration.State.TRUE ? 1 : 0));
        });
        if (style.font() != null) map.put("font", style.font().asString());
        if (style.insertion() != null) map.put("insertion", style.insertion());
        ClickEvent click = style.clickEvent();
        if (click != null) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("action", ClickEvent.Action.NAMES.key(click.action()));
            switch (click.action()) {
                case OPEN_URL -> event.put("url", ((ClickEvent.Payload.Text) click.payload()).value());
                case RUN_COMMAND, SUGGEST_COMMAND -> event.put("command", ((ClickEvent.Payload.Text) click.payload()).value());
                case CHANGE_PAGE -> event.put("page", ((ClickEvent.Payload.Int) click.payload()).integer());
                case COPY_TO_CLIPBOARD -> event.put("value", ((ClickEvent.Payload.Text) click.payload()).value());
                default -> throw new IllegalArgumentException("click event " + click.action() + " is not supported");
            }
            map.put("click_event", event);
        }
        // Likewise only hover events whose value is a component are written; item and entity
        // hovers are left out of the tag.
        if (style.hoverEvent() != null && style.hoverEvent().value() instanceof Component shown) {
            map.put("hover_event", Map.of("action", "show_text", "value", write(shown)));
        }
        if (!component.children().isEmpty()) map.put("extra", list(component.children().stream().map(TextNbt::write).toList()));
        return map;
    }

    /** An NBT list holds one tag type: among compounds, each plain string is written as {@code {text: ...}}. */
    private static List<Object> list(List<Object> elements) {
        boolean mixed = elements.stream().anyMatch(Map.class::isInstance);
        return elements.stream().map(element -> mixed && element instanceof String text ? Map.of("text", text) : element).toList();
    }
}
