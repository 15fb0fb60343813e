package ac.epsilon.sim;

/// Walks the block cells crossed by a segment, in order from its start to its end.
final class BlockRay {
    private BlockRay() {
    }

    /**
     * Visits each cell the segment passes until {@link Visitor#hit} returns true. Returns whether it
     * did; a zero-length segment visits nothing and returns false.
     */
    static boolean trace(Vec3 from, Vec3 to, Visitor visitor) {
        if (from.equals(to)) return false;
        // Per axis: the current cell, the direction of travel, the segment fraction per cell, and
        // the segment fraction at which the next cell boundary is reached.
        int[] block = new int[3];
        int[] sign = new int[3];
        double[] step = new double[3];
        double[] next = new double[3];
        for (int axis = 0; axis < 3; ++axis) {
            // Both ends are pushed slightly outward along the segment.
            double end = to.get(axis) + -1.0e-7 * (from.get(axis) - to.get(axis));
            double start = from.get(axis) + -1.0e-7 * (to.get(axis) - from.get(axis));
            block[axis] = Mth.floor(start);
            double delta = end - start;
            sign[axis] = (int) Math.signum(delta);
            // An axis with no travel never reaches a boundary, so its next fraction stays at
            // MAX_VALUE and it is never chosen.
            step[axis] = sign[axis] == 0 ? Double.MAX_VALUE : sign[axis] / delta;
            double fraction = start - Math.floor(start);
            // Example: start 2.3 moving positive with step 0.5 reaches x=3 at fraction 0.35.
            next[axis] = step[axis] * (sign[axis] > 0 ? 1.0 - fraction : fraction);
        }
        if (visitor.hit(block[0], block[1], block[2])) return true;
        do {
            // Once every next boundary lies past the segment's end (fraction 1) the walk stops
            // without a hit.
            if (!(next[0] <= 1.0) && !(next[1] <= 1.0) && !(next[2] <= 1.0)) return false;
            // Takes the axis whose boundary comes first; on ties the later axis wins.
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            block[axis] += sign[axis];
            next[axis] += step[axis];
        } while (!visitor.hit(block[0], block[1], block[2]));
        return true;
    }

    /**
     * Receives the coordinates of a cell the ray passes; returns true to stop the trace.
     */
    @FunctionalInterface
    interface Visitor {
        boolean hit(int x, int y, int z);
    }
}
