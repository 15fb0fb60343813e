/* Stands in for Minecraft (not its code): where data registry elements are read from. */
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Registry elements and tags of the available packs; EMPTY has none. */
public interface ResourceProvider {
    ResourceProvider EMPTY = new ResourceProvider() {
        public Map<Identifier, Object> elements(ResourceKey<? extends Registry<?>> registry) {
            return Map.of();
        }

        public Map<Identifier, List<String>> tags(ResourceKey<? extends Registry<?>> registry) {
            return Map.of();
        }
    };

    Map<Identifier, Object> elements(ResourceKey<? extends Registry<?>> registry);

    Map<Identifier, List<String>> tags(ResourceKey<? extends Registry<?>> registry);
}
