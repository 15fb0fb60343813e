/*
 * A frozen MappedRegistry built from a source registry. The constructor reads the source's private
 * lookup maps through VarHandles. It then fills its own id list and key map with new stand-alone
 * holders that copy each source key and value, binds the resolved network tags and freezes.
 * Afterwards, lookups by name, value and numeric id go to the source's maps. Lookups by key, and
 * holders returned by get and wrapAsHolder, come from this registry's own entries.
 */
package ac.epsilon.inventory.client;

import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

/**
 * Frozen registry copy whose holders mirror the source registry; lookups by name, value and id
 * go through the source registry's own maps.
 */
final class FixedRegistry<T> extends MappedRegistry<T> {
    /**
     * Each handle targets a private MappedRegistry field by name and type. If any is missing,
     * field throws ExceptionInInitializerError and class loading fails.
     */
    private static final VarHandle BY_ID = field("byId", ObjectList.class);
    private static final VarHandle BY_KEY = field("byKey", Map.class);
    private static final VarHandle BY_NAME = field("byLocation", Map.class);
    private static final VarHandle BY_VALUE = field("byValue", Map.class);
    private static final VarHandle IDS = field("toId", Reference2IntMap.class);
    private final Map<Identifier, Holder.Reference<T>> names;
    private final Map<T, Holder.Reference<T>> values;
    private final Reference2IntMap<T> ids;

    FixedRegistry(Registry<T> source, TagNetworkSerialization.NetworkPayload tags) {
        super(source.key(), source.registryLifecycle());
        this.names = (Map<Identifier, Holder.Reference<T>>) BY_NAME.get(source);
        this.values = (Map<T, Holder.Reference<T>>) BY_VALUE.get(source);
        this.ids = (Reference2IntMap<T>) IDS.get(source);

        // The super constructor left these collections empty. Adding in listElements order puts
        // each local holder in the id list in that order.
        ObjectList<Holder.Reference<T>> localIds = (ObjectList<Holder.Reference<T>>) BY_ID.get((MappedRegistry<T>) this);
        Map<ResourceKey<T>, Holder.Reference<T>> localKeys =
                (Map<ResourceKey<T>, Holder.Reference<T>>) BY_KEY.get((MappedRegistry<T>) this);
        source.listElements().forEach(known -> {
            Entry<T> local = new Entry<>(this, known);
            localIds.add(local);
            localKeys.put(local.key(), local);
        });
        // Tags are resolved against this registry so their entries point at the local holders.
        // This has to happen before freeze.
        bindTags(tags.resolve(this).tags());
        freeze();
    }

    @Override
    public int getId(T value) {
        // The id comes from the source's map, so an unknown value yields that map's default return
        // value.
        return this.ids.getInt(value);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> known = this.values.get(value);
        return known == null ? null : known.key().identifier();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> known = this.values.get(value);
        return known == null ? Optional.empty() : Optional.of(known.key());
    }

    public T getValue(Identifier name) {
        Holder.Reference<T> known = this.names.get(name);
        return known == null ? null : known.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier name) {
        Holder.Reference<T> known = this.names.get(name);
        // The name is resolved through the source, then the key is looked up here, so the caller
        // receives the local holder rather than the source's.
        return known == null ? Optional.empty() : this.get(known.key());
    }

    public boolean containsKey(Identifier name) {
        return this.names.containsKey(name);
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(this.names.keySet());
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> known = this.values.get(value);
        // A value the source doesn't know is wrapped as a direct holder. orElseThrow fails if the
        // source knows the value but this registry lacks its key.
        return known == null ? Holder.direct(value) : this.get(known.key()).orElseThrow();
    }

    public Optional<RegistrationInfo> registrationInfo(ResourceKey<T> key) {
        // Every present key is reported as BUILT_IN, whatever the source recorded.
        return this.containsKey(key) ? Optional.of(RegistrationInfo.BUILT_IN) : Optional.empty();
    }

    private static final class Entry<T> extends Holder.Reference<T> {
        Entry(FixedRegistry<T> owner, Holder.Reference<T> known) {
            // The holder is owned by this registry and gets its value at construction.
            super(Holder.Reference.Type.STAND_ALONE, owner, known.key(), known.value());
        }
    }

    private static VarHandle field(String name, Class<?> type) {
        try {
            return MethodHandles.privateLookupIn(MappedRegistry.class, MethodHandles.lookup())
                    .findVarHandle(MappedRegistry.class, name, type);
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
}
