/* Stands in for Minecraft (not its code): the built-in data pack. */
package net.minecraft.server.packs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The built-in data, read from {@code /data/vanilla.json}: {@code registries} maps registry name
 * to element name to element data, {@code tags} maps registry name to tag name to entries.
 */
public class VanillaPackResources implements PackResources {
    private final JsonObject root;

    public VanillaPackResources() {
        // Minecraft's built-in pack serves each element and tag as its own file under the data
        // folder, while this stub parses one bundled JSON document up front and keeps it in
        // memory.
        try (InputStream in = VanillaPackResources.class.getResourceAsStream("/data/vanilla.json")) {
            if (in == null) throw new IOException("missing /data/vanilla.json");
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private JsonObject section(String kind, ResourceKey<? extends Registry<?>> registry) {
        JsonObject all = root.getAsJsonObject(kind);
        JsonElement section = all == null ? null : all.get(registry.identifier().toString());
        return section == null ? new JsonObject() : section.getAsJsonObject();
    }

    public Map<Identifier, Object> elements(ResourceKey<? extends Registry<?>> registry) {
        Map<Identifier, Object> elements = new TreeMap<>();
        section("registries", registry).entrySet().forEach(entry -> elements.put(Identifier.parse(entry.getKey()),
                plain(entry.getValue())));
        return elements;
    }

    public Map<Identifier, List<String>> tags(ResourceKey<? extends Registry<?>> registry) {
        Map<Identifier, List<String>> tags = new TreeMap<>();
        section("tags", registry).entrySet().forEach(entry -> {
            List<String> entries = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(value -> entries.add(value.getAsString()));
            tags.put(Identifier.parse(entry.getKey()), entries);
        });
        return tags;
    }

    /** JSON as a plain value tree; whole numbers become ints (or longs), others doubles. */
    private static Object plain(JsonElement json) {
        if (json instanceof JsonObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry -> map.put(entry.getKey(), plain(entry.getValue())));
            return map;
        }
        if (json instanceof JsonArray array) {
            List<Object> list = new ArrayList<>();
            array.forEach(element -> list.add(plain(element)));
            return list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        double value = primitive.getAsDouble();
        if (value == Math.rint(value) && !primitive.getAsString().contains(".")) {
            long whole = primitive.getAsLong();
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        }
        return value;
    }
}
