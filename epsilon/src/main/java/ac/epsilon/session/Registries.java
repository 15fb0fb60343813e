package ac.epsilon.session;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.util.mappings.SynchronizedRegistriesHandler;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's registries as it sent them: fragments merge by registry key, so the
 * complete view exists only once the server has ended its sending.
 */
public final class Registries implements IRegistryHolder {

    private final Map<ResourceLocation, IRegistry<?>> registries = new HashMap<>();
    private final Map<ResourceLocation, WrapperConfigServerRegistryData> pending = new LinkedHashMap<>();

    /** Adds one registry-data packet's fragment. */
    void apply(WrapperConfigServerRegistryData packet) {
        // Fragments of one registry are appended in arrival order onto the first packet seen for
        // that key.
        pending.merge(packet.getRegistryKey(), packet, (previous, fragment) -> {
            var entries = new ArrayList<>(previous.getElements());
            entries.addAll(fragment.getElements());
            previous.setElements(entries);
            return previous;
        });
    }

    /** The configuration phase has ended; rebuild from the merged fragments. Idempotent. */
    void configured() {
        // With nothing pending, a repeat call keeps the registries already built rather than
        // clearing them.
        if (pending.isEmpty()) return;
        registries.clear();
        pending.forEach((key, packet) -> {
            var entry = SynchronizedRegistriesHandler.getRegistryEntry(key);
            // Keys without a synchronized registry entry are dropped silently.
            if (entry != null) registries.put(key, entry.createFromElements(
                    packet.getElements(), packet));
        });
        pending.clear();
    }

    @Override
    public IRegistry<?> getRegistry(ResourceLocation key, ClientVersion version) {
        return registries.get(key);
    }

    /** The registries as of now, unaffected by later fragments. */
    public IRegistryHolder snapshot() {
        // A fixed copy, so later calls to configured do not change what this holder returns.
        var values = Map.copyOf(registries);
        return (key, version) -> values.get(key);
    }
}
