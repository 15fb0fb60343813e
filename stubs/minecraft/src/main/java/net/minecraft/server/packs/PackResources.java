/* Stands in for Minecraft (not its code): the contents of one pack. */
package net.minecraft.server.packs;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A pack's registry elements (plain data trees) and tag definitions. */
public interface PackResources extends AutoCloseable {
    Map<Identifier, Object> elements(ResourceKey<? extends Registry<?>> registry);

    /** Tag name to entries; an entry {@code #name} includes another tag. */
    Map<Identifier, List<String>> tags(ResourceKey<? extends Registry<?>> registry);

    @Override
    default void close() {
    }
}
