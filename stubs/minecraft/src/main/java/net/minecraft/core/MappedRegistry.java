/* Stands in for Minecraft (not its code): the registry implementation built-in and loaded registries use. */
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * A registry backed by maps. Lookups by id and key read only {@code byId} and {@code byKey}; lookups
 * by name and value read {@code byLocation}, {@code byValue} and {@code toId}.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Lifecycle lifecycle;
    private final ObjectList<Holder.Reference<T>> byId = new ObjectArrayList<>();
    private final Reference2IntMap<T> toId = new Reference2IntOpenHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceKey<T>, RegistrationInfo> registrationInfos = new HashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this.key = key;
        this.lifecycle = lifecycle;
        toId.defaultReturnValue(-1);
    }

    /** Adds a value under the next id. */
    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        if (frozen) throw new IllegalStateException("Registry is already frozen: " + this.key);
        // Only the key is checked for duplicates. Registering the same value object under a second
        // key overwrites its toId and byValue entries, so getId, getKey and wrapAsHolder then
        // report the later key. Minecraft rejects a duplicate value as well.
        if (byKey.containsKey(key)) throw new IllegalStateException("Duplicate key " + key);
        Holder.Reference<T> holder = Holder.Reference.of(this, key, value);
        toId.put(value, byId.size());
        byId.add(holder);
        byKey.put(key, holder);
        byLocation.put(key.identifier(), holder);
        byValue.put(value, holder);
        registrationInfos.put(key, info);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Lifecycle registryLifecycle() {
        // Stays the lifecycle given to the constructor; Minecraft's registry folds each entry's
        // registration lifecycle into this value as entries are registered.
        return lifecycle;
    }

    public int getId(T value) {
        return toId.getInt(value);
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    public int size() {
        return byId.size();
    }

    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byKey.get(key));
    }

    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    public T getValue(ResourceKey<T> key) {
        Holder.Reference<T> holder = byKey.get(key);
        return holder == null ? null : holder.value();
    }

    public boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    public boolean containsKey(ResourceKey<T> key) {
        return byKey.containsKey(key);
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Holder.direct(value) : holder;
    }

    public Optional<RegistrationInfo> registrationInfo(ResourceKey<T> key) {
        return Optional.ofNullable(registrationInfos.get(key));
    }

    public Stream<Holder.Reference<T>> listElements() {
        return byId.stream();
    }

    public Stream<HolderSet.Named<T>> listTags() {
        return tags.values().stream();
    }

    /** Replaces every tag of this registry; holders not named by any tag end up with none. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> holder : byId) byHolder.put(holder, new ArrayList<>());
        Map<TagKey<T>, HolderSet.Named<T>> named = new LinkedHashMap<>();
        tags.forEach((tag, holders) -> {
            for (Holder<T> holder : holders) {
                List<TagKey<T>> list = holder instanceof Holder.Reference<T> reference ? byHolder.get(reference) : null;
                if (list == null) throw new IllegalStateException("Tag " + tag + " names a holder from another registry");
                list.add(tag);
            }
            named.put(tag, new HolderSet.Named<>(tag, holders));
        });
        byHolder.forEach(Holder.Reference::bindTags);
        this.tags = Collections.unmodifiableMap(named);
    }

    public Registry<T> freeze() {
        frozen = true;
        return this;
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + " (" + lifecycle + ")]";
    }
}
