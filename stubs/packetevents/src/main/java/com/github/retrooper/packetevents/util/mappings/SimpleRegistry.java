/* Stands in for PacketEvents (not its code): a fixed list registry, built from a shared list or from synced data. */
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** A registry whose entry ids are their list positions. */
public final class SimpleRegistry<T extends MappedEntity> implements IRegistry<T> {

    private final ResourceLocation key;
    private final List<T> entries;
    private final Map<ResourceLocation, T> byName = new HashMap<>();

    public SimpleRegistry(ResourceLocation key, List<T> entries) {
        this.key = key;
        this.entries = List.copyOf(entries);
        for (T entry : entries) byName.put(entry.getName(), entry);
    }

    /** A registry of the names given, each entry made by the factory from its name and id. */
    public static <T extends MappedEntity> SimpleRegistry<T> of(String key, List<String> names,
            BiFunction<ResourceLocation, Integer, T> factory) {
        List<T> entries = new ArrayList<>();
        for (String name : names) entries.add(factory.apply(new ResourceLocation(name), entries.size()));
        return new SimpleRegistry<>(new ResourceLocation(key), entries);
    }

    /** The names of a space-separated list. */
    public static List<String> words(String names) {
        return Arrays.asList(names.trim().split("\\s+"));
    }

    /** The names in the bundled list /registries/{file}.txt, one a line; line number = network id. */
    public static List<String> lines(String file) {
        InputStream in = SimpleRegistry.class.getResourceAsStream("/registries/" + file + ".txt");
        if (in == null) throw new IllegalStateException("missing /registries/" + file + ".txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public ResourceLocation getRegistryKey() {
        return key;
    }

    @Override
    public T getById(ClientVersion version, int id) {
        // The version argument is ignored here, so an id is the list position for every client.
        // PacketEvents' registries map ids per client version.
        return id >= 0 && id < entries.size() ? entries.get(id) : null;
    }

    @Override
    public T getByName(String name) {
        return byName.get(new ResourceLocation(name));
    }

    @Override
    public List<T> getEntries() {
        return entries;
    }
}
