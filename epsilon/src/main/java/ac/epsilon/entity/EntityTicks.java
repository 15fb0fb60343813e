/*
 * Immutable depth-first cursor over root entities and their passengers. next returns a pending
 * passenger visit before advancing to the next root, and null once both are exhausted; passengers
 * pushes a vehicle's riders onto the pending stack. Example: with roots [1, 2], after visiting 1,
 * passengers(1, [3, 4]) gives visits 3 and 4 with vehicle 1, then root 2.
 */
package ac.epsilon.entity;

import java.util.List;

public record EntityTicks(List<Integer> roots, int nextRoot, Pending pending) {
    public EntityTicks {
        roots = List.copyOf(roots);
        if (nextRoot < 0 || nextRoot > roots.size()) throw new IllegalArgumentException("root cursor");
    }

    public static EntityTicks start(List<Integer> roots) {
        return new EntityTicks(List.copyOf(roots), 0, null);
    }

    public Step next() {
        if (pending != null) {
            return new Step(pending.visit, new EntityTicks(roots, nextRoot, pending.next));
        }
        if (nextRoot == roots.size()) return null;
        return new Step(
                new Visit(roots.get(nextRoot), null),
                new EntityTicks(roots, nextRoot + 1, null)
        );
    }

    public EntityTicks passengers(int vehicle, List<Integer> passengers) {
        var next = pending;
        // Pushing from the last passenger makes the first one pop first.
        for (int index = passengers.size() - 1; index >= 0; index--) {
            next = new Pending(new Visit(passengers.get(index), vehicle), next);
        }
        return next == pending ? this : new EntityTicks(roots, nextRoot, next);
    }

    public record Step(Visit visit, EntityTicks remaining) {
    }

    public record Visit(int entity, Integer vehicle) {
    }

    public record Pending(Visit visit, Pending next) {
    }
}
