/*
 * Maps each entity id to a packed section long, keeping insertion order. copy shares the map and
 * marks both sides shared, so the first write on either side clones it. Every write clears the
 * cached order list, which order rebuilds on demand.
 */
package ac.epsilon.entity;

import ac.epsilon.sim.Mth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public final class EntitySections {
    private LinkedHashMap<Integer, Long> entries = new LinkedHashMap<>();
    private boolean shared;
    private List<Integer> order = List.of();

    public EntitySections copy() {
        var copy = new EntitySections();
        copy.entries = entries;
        copy.order = order;
        copy.shared = true;
        shared = true;
        return copy;
    }

    public List<Integer> order() {
        if (order == null) order = List.copyOf(entries.keySet());
        return order;
    }

    public boolean contains(int id) {
        return entries.containsKey(id);
    }

    public Long section(int id) {
        return entries.get(id);
    }

    public List<Integer> inChunk(int x, int z) {
        // Same layout as section but with the y field zero, so masking off the low 20 bits of an
        // entry compares only x and z.
        long column = ((long) (x & 0x3fffff) << 42) | ((long) (z & 0x3fffff) << 20);
        var found = new ArrayList<Integer>();
        for (var entry : entries.entrySet()) if ((entry.getValue() & ~0xfffffL) == column) found.add(entry.getKey());
        // Entries in one column differ only in the masked y field, so sorting by the long orders
        // by it; y section -1 wraps to 0xfffff and sorts after 0.
        found.sort(Comparator.comparingLong(entries::get));
        return found;
    }

    public void add(int id, double x, double y, double z) {
        var writable = writable();
        // Removing first puts a re-added id at the end of insertion order.
        writable.remove(id);
        writable.put(id, section(x, y, z));
    }

    public void move(int id, double x, double y, double z) {
        move(id, section(x, y, z));
    }

    public void move(int id, long section) {
        var previous = entries.get(id);
        // Unknown ids are not added here, and an unchanged section skips the write so the cached
        // order survives.
        if (previous == null || previous == section) return;
        var writable = writable();
        writable.remove(id);
        writable.put(id, section);
    }

    public void remove(int id) {
        if (entries.containsKey(id)) writable().remove(id);
    }

    private LinkedHashMap<Integer, Long> writable() {
        if (shared) {
            entries = new LinkedHashMap<>(entries);
            shared = false;
        }
        order = null;
        return entries;
    }

    @Override
    public boolean equals(Object other) {
        // LinkedHashMap equality ignores order, so order is compared too.
        return other instanceof EntitySections that && order().equals(that.order()) && entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        return 31 * order().hashCode() + entries.hashCode();
    }

    private static long section(double x, double y, double z) {
        return ((long) (Mth.floor(x) >> 4 & 0x3fffff) << 42)
                | ((long) (Mth.floor(z) >> 4 & 0x3fffff) << 20)
                | ((long) Mth.floor(y) >> 4 & 0xfffff);
    }
}
