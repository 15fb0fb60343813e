/* Stands in for Minecraft (not its code): loads tags from data packs. */
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reads tags (entry names and {@code #tag} references) and binds them to registries. */
public class TagLoader<T> {
    private TagLoader() {
    }

    /** For each registry of the access, its tags from the resources, to bind when applied. */
    public static List<Registry.PendingTags<?>> loadTagsForExistingRegistries(ResourceManager resources, RegistryAccess registries) {
        List<Registry.PendingTags<?>> pending = new ArrayList<>();
        registries.registries().forEach(entry -> pending.add(load(resources, entry.value())));
        return pending;
    }

    private static <T> Registry.PendingTags<T> load(ResourceManager resources, Registry<T> registry) {
        Map<TagKey<T>, List<Holder<T>>> tags = resolve(registry, resources.tags(registry.key()));
        return () -> ((MappedRegistry<T>) registry).bindTags(tags);
    }

    /** Tag name to holders, following {@code #tag} references. */
    public static <T> Map<TagKey<T>, List<Holder<T>>> resolve(Registry<T> registry, Map<Identifier, List<String>> definitions) {
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (Identifier name : definitions.keySet()) {
            Set<Holder<T>> holders = new java.util.LinkedHashSet<>();
            collect(registry, definitions, name, holders, new HashSet<>());
            tags.put(TagKey.create(registry.key(), name), List.copyOf(holders));
        }
        return tags;
    }

    private static <T> void collect(Registry<T> registry, Map<Identifier, List<String>> definitions, Identifier name,
                                    Set<Holder<T>> holders, Set<Identifier> visiting) {
        if (!visiting.add(name)) throw new IllegalStateException("Tag cycle at " + name);
        List<String> entries = definitions.get(name);
        if (entries == null) throw new IllegalStateException("Missing tag " + name + " in " + registry.key());
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                collect(registry, definitions, Identifier.parse(entry.substring(1)), holders, visiting);
            } else {
                holders.add(registry.getOrThrow(ResourceKey.create(registry.key(), Identifier.parse(entry))));
            }
        }
        visiting.remove(name);
    }

    /** The registries as lookups for loading data registries that refer to them. */
    public static List<HolderLookup.RegistryLookup<?>> buildUpdatedLookups(RegistryAccess.Frozen registries,
                                                                          List<Registry.PendingTags<?>> pending) {
        // The pending tags are ignored here, so the lookups show current tags; Minecraft's lookups
        // already see the pending ones.
        return registries.listRegistries().toList();
    }

    /** One registry's resolved tags. */
    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }
}
