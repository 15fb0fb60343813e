/* Stands in for Minecraft (not its code): the resources of several packs combined. */
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** Later packs replace earlier elements; tag entries of all packs add up. */
public class MultiPackResourceManager implements CloseableResourceManager {
    private final List<PackResources> packs;

    /**
     * The pack type is ignored here, while Minecraft uses it to choose each pack's assets or data
     * root.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    public Map<Identifier, Object> elements(ResourceKey<? extends Registry<?>> registry) {
        Map<Identifier, Object> elements = new TreeMap<>();
        packs.forEach(pack -> elements.putAll(pack.elements(registry)));
        return elements;
    }

    public Map<Identifier, List<String>> tags(ResourceKey<? extends Registry<?>> registry) {
        Map<Identifier, List<String>> tags = new LinkedHashMap<>();
        packs.forEach(pack -> pack.tags(registry).forEach((name, entries) ->
                tags.computeIfAbsent(name, key -> new ArrayList<>()).addAll(entries)));
        return tags;
    }

    public void close() {
        packs.forEach(PackResources::close);
    }
}
