/* Stands in for Minecraft (not its code): the data and network forms of text components. */
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.NbtContents;
import net.minecraft.network.chat.contents.ObjectContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.ScoreContents;
import net.minecraft.network.chat.contents.SelectorContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

/**
 * Text components in the public text component format: a plain string, a list (first element
 * followed by siblings) or a map of content fields, style fields and {@code extra} siblings.
 */
public final class ComponentSerialization {
    /**
     * The ops argument is ignored, so components always come out as plain strings, lists and maps;
     * Minecraft's codec writes through the given ops. The network form here takes any
     * FriendlyByteBuf, while Minecraft's component stream codec needs a RegistryFriendlyByteBuf.
     */
    public static final Codec<Component> CODEC = Codec.of((ops, component) -> write(component),
            (ops, plain) -> read(plain));
    /** Network form: the data form as network NBT (a string tag for plain text). */
    public static final StreamCodec<FriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeNbt(NbtOps.INSTANCE.create(write(component))),
            buffer -> read(NbtOps.INSTANCE.plain(Objects.requireNonNull(buffer.readNbtTag(), "empty component"))));
    private static final Map<String, Set<String>> CONTENT_FIELDS = Map.of(
            "translate", Set.of("translate", "fallback", "with"),
            "keybind", Set.of("keybind"),
            "score", Set.of("score"),
            "selector", Set.of("selector", "separator"),
            "nbt", Set.of("nbt", "interpret", "separator", "block", "entity", "storage", "source"),
            "object", Set.of("object", "atlas", "sprite", "player", "hat", "fallback"),
            "text", Set.of("text"));

    private ComponentSerialization() {
    }

    public static Object write(Component component) {
        Map<String, Object> style = component instanceof MutableComponent mutable ? mutable.style() : Map.of();
        if (component.getContents() instanceof PlainTextContents text && component.getSiblings().isEmpty()
                && style.isEmpty()) {
            return text.text();
        }
        Map<String, Object> out = new LinkedHashMap<>(component.getContents().fields());
        out.putAll(style);
        if (!component.getSiblings().isEmpty()) {
            List<Object> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) extra.add(write(sibling));
            out.put("extra", extra);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static Component read(Object plain) {
        if (plain instanceof String text) return Component.literal(text);
        if (plain instanceof List<?> list) {
            if (list.isEmpty()) throw new IllegalArgumentException("empty component list");
            MutableComponent first = copy(read(list.getFirst()));
            for (Object sibling : list.subList(1, list.size())) first.append(read(sibling));
            return first;
        }
        if (!(plain instanceof Map<?, ?>)) throw new IllegalArgumentException("not a text component: " + plain);
        Map<String, Object> map = (Map<String, Object>) plain;
        // Without a known type field, the content key that sorts first wins. A map holding both
        // keybind and translate therefore reads as keybind here, while Minecraft tries translate
        // before keybind.
        String kind = map.get("type") instanceof String type && CONTENT_FIELDS.containsKey(type) ? type
                : CONTENT_FIELDS.keySet().stream().filter(key -> key.equals("object")
                        ? map.containsKey("sprite") || map.containsKey("player") || map.containsKey("object")
                        : map.containsKey(key)).sorted().findFirst().orElse("text");
        Map<String, Object> fields = new LinkedHashMap<>();
        Map<String, Object> style = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            // Fields that are not content fields are all kept as style and written back. Minecraft
            // reads only the style fields it knows and drops the rest.
            if (!key.equals("extra")) (CONTENT_FIELDS.get(kind).contains(key) ? fields : style).put(key, value);
        });
        MutableComponent component = new MutableComponent(switch (kind) {
            case "translate" -> new TranslatableContents(fields);
            case "keybind" -> new KeybindContents(fields);
            case "score" -> new ScoreContents(fields);
            case "nbt" -> new NbtContents(fields);
            case "selector" -> new SelectorContents(new SelectorContents.Selector((String) fields.get("selector")),
                    Optional.ofNullable(fields.get("separator")).map(ComponentSerialization::read), fields);
            case "object" -> new ObjectContents(new ObjectContents.Described(fields),
                    Optional.ofNullable(fields.get("fallback")).map(ComponentSerialization::read), fields);
            default -> PlainTextContents.create(String.valueOf(fields.getOrDefault("text", "")));
        });
        component.style().putAll(style);
        if (map.get("extra") instanceof List<?> extra) {
            for (Object sibling : extra) component.append(read(sibling));
        }
        return component;
    }

    private static MutableComponent copy(Component component) {
        if (component instanceof MutableComponent mutable) return mutable;
        MutableComponent copy = new MutableComponent(component.getContents());
        component.getSiblings().forEach(copy::append);
        return copy;
    }

    /** Equality of plain value trees, comparing arrays by content. */
    static boolean plainEquals(Object first, Object second) {
        return Objects.deepEquals(first, second) || first instanceof Map<?, ?> a && second instanceof Map<?, ?> b
                && a.keySet().equals(b.keySet()) && a.keySet().stream().allMatch(key -> plainEquals(a.get(key), b.get(key)))
                || first instanceof List<?> c && second instanceof List<?> d && c.size() == d.size()
                && java.util.stream.IntStream.range(0, c.size()).allMatch(i -> plainEquals(c.get(i), d.get(i)));
    }
}
