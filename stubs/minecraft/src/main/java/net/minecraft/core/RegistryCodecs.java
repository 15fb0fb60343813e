/* Stands in for Minecraft (not its code): data codecs for registry references. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Registry references in data form: entries by name, tags as {@code #name}. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <T> HolderLookup.RegistryLookup<T> lookup(DynamicOps<?> ops, ResourceKey<? extends Registry<T>> key) {
        return RegistryOps.lookups(ops).lookupOrThrow(key);
    }

    /** A registered value by name; a direct value, if allowed, as the direct codec writes it. */
    public static <T> Codec<Holder<T>> holder(ResourceKey<? extends Registry<T>> key, Codec<T> direct) {
        return Codec.of((ops, holder) -> holder instanceof Holder.Reference<T> reference
                ? reference.key().identifier().toString()
                : direct.write(ops, holder.value()), (ops, plain) -> plain instanceof String name
                ? lookup(ops, key).getOrThrow(ResourceKey.create(key, Identifier.parse(name)))
                : Holder.direct(direct.read(ops, plain)));
    }

    public static <T> Codec<Holder<T>> holder(ResourceKey<? extends Registry<T>> key) {
        return holder(key, Codec.of((ops, value) -> {
            throw new IllegalArgumentException("unregistered " + key.identifier() + " value");
        }, (ops, plain) -> {
            throw new IllegalArgumentException("expected a " + key.identifier() + " name");
        }));
    }

    public static <T> Codec<TagKey<T>> tagKey(ResourceKey<? extends Registry<T>> key) {
        return Codec.of((ops, tag) -> "#" + tag.location(), (ops, plain) -> {
            String text = (String) plain;
            if (!text.startsWith("#")) throw new IllegalArgumentException("not a tag: " + text);
            return TagKey.create(key, Identifier.parse(text.substring(1)));
        });
    }

    /** A tag, one name, or a list of names. */
    public static <T> Codec<HolderSet<T>> holderSet(ResourceKey<? extends Registry<T>> key) {
        Codec<Holder<T>> single = holder(key);
        return Codec.of((ops, set) -> {
            if (set.unwrapKey().isPresent()) return "#" + set.unwrapKey().get().location();
            List<Object> names = new ArrayList<>();
            for (Holder<T> holder : set) names.add(single.write(ops, holder));
            return names.size() == 1 ? names.getFirst() : names;
        }, (ops, plain) -> {
            if (plain instanceof String text && text.startsWith("#")) {
                TagKey<T> tag = TagKey.create(key, Identifier.parse(text.substring(1)));
                return lookup(ops, key).get(tag).<HolderSet<T>>map(set -> set)
                        .orElseGet(() -> new HolderSet.Named<>(tag, List.of()));
            }
            List<Holder<T>> holders = new ArrayList<>();
            for (Object name : plain instanceof List<?> list ? list : List.of(plain)) holders.add(single.read(ops, name));
            return HolderSet.direct(holders);
        });
    }
}
