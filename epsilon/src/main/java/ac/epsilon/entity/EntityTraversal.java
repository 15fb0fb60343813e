/*
 * Immutable progress of one entity tick pass, pairing the EntityTicks cursor with whether the
 * local player has been ticked and whether it was riding. IDLE holds no cursor.
 */
package ac.epsilon.entity;

import java.util.List;

public record EntityTraversal(
        EntityTicks remaining,
        boolean localTickReached,
        boolean localRideTick
) {
    public static final EntityTraversal IDLE = new EntityTraversal(null, false, false);

    public static EntityTraversal start(List<Integer> roots) {
        return new EntityTraversal(EntityTicks.start(roots), false, false);
    }

    public EntityTraversal remaining(EntityTicks next) {
        return new EntityTraversal(next, localTickReached, localRideTick);
    }

    public EntityTraversal localTick(boolean riding) {
        // Enforces at most one local tick per traversal.
        if (localTickReached) throw new IllegalStateException("local player ticked twice in one traversal");
        return new EntityTraversal(remaining, true, riding);
    }

    public EntityTraversal passengers(int vehicle, List<Integer> passengers) {
        var next = remaining.passengers(vehicle, passengers);
        // Returns the same object when no passengers were pushed.
        return next == remaining ? this : remaining(next);
    }
}
