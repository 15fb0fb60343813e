/* Stands in for Minecraft (not its code): a list-backed id map, used for block states. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Ids in insertion order. */
public final class IdMapper<T> implements IdMap<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public int add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
        return byId.size() - 1;
    }

    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        return byId.size();
    }

    public Iterator<T> iterator() {
        return byId.iterator();
    }
}
