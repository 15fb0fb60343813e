package ac.epsilon.entity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The player info table as an append only mutation chain. Every mutation links a new node, so a
 * snapshot is a single immutable reference. Entries are computed on demand and then cached.
 */
final class ProfileOrder {
    static final ProfileOrder EMPTY = new ProfileOrder();

    private final ProfileOrder previous;
    private final UUID uuid;
    private final boolean added;
    private final int hash;
    private volatile List<UUID> order;

    private ProfileOrder() {
        this.previous = null;
        this.uuid = null;
        this.added = false;
        this.hash = 1;
        this.order = List.of();
    }

    /**
     * The hash folds in the previous node's hash, so two chains with the same mutations in the
     * same order get the same hash.
     */
    private ProfileOrder(ProfileOrder previous, UUID uuid, boolean added) {
        this.previous = previous;
        this.uuid = uuid;
        this.added = added;
        this.hash = 31 * (31 * previous.hash + uuid.hashCode()) + Boolean.hashCode(added);
    }

    ProfileOrder added(UUID uuid) {
        return new ProfileOrder(this, uuid, true);
    }

    ProfileOrder removed(UUID uuid) {
        return new ProfileOrder(this, uuid, false);
    }

    /**
     * Concurrent callers may each rebuild the list, but each gets the same result, so the
     * unsynchronized cache write is harmless.
     */
    List<UUID> entries() {
        var cached = order;
        if (cached != null) return cached;
        var mutations = new ArrayDeque<ProfileOrder>();
        // The root is never pushed, and the mutations are replayed oldest first.
        for (var step = this; step.previous != null; step = step.previous) {
            mutations.push(step);
        }
        var map = new HashMap<UUID, Boolean>();
        while (!mutations.isEmpty()) {
            var step = mutations.pop();
            if (step.added) {
                // A second add of a present UUID changes nothing, and one remove drops it however
                // often it was added.
                map.putIfAbsent(step.uuid, Boolean.TRUE);
            } else {
                map.remove(step.uuid);
            }
        }
        // The result follows the map's hash order, not the order the entries were added.
        order = List.copyOf(map.keySet());
        return order;
    }

    @Override
    public boolean equals(Object other) {
        // Equality is structural: same mutation sequence, not just the same resulting entries.
        if (!(other instanceof ProfileOrder right) || hash != right.hash) return false;
        var left = this;
        while (left != right) {
            // A chain reaching its root on only one side is unequal, never an NPE.
            if (left.previous == null || right.previous == null
                    || left.added != right.added || !left.uuid.equals(right.uuid)) return false;
            left = left.previous;
            right = right.previous;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
