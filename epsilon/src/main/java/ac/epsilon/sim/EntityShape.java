/*
 * Turns an axis-aligned box into a grid-aligned shape and clips a movement along one axis against
 * it. `of` returns EMPTY for a box that is flat on any axis. Otherwise it tries to place each
 * axis's bounds on a power-of-two grid of up to 8 cells inside the unit cube, and falls back to a
 * single cell spanning the raw bounds. `collide` maps the moving box onto cell indices through
 * findIndex and checks overlap on the two other axes. It then shortens the distance to the nearest
 * solid face ahead.
 */
package ac.epsilon.sim;

/**
 * An entity's hitbox as a grid-aligned shape, used to clip movement along one axis.
 */
final class EntityShape {

    /**
     * from equals to on every axis, so empty() is true and collide returns any distance unchanged.
     */
    static final EntityShape EMPTY = new EntityShape(
            new double[][]{{0}, {0}, {0}}, new int[3], new int[3], false);

    private final double[][] coords;
    private final int[] from;
    private final int[] to;
    private final boolean cube;

    private EntityShape(double[][] coords, int[] from, int[] to, boolean cube) {
        this.coords = coords;
        this.from = from;
        this.to = to;
        this.cube = cube;
    }

    static EntityShape of(AABB box) {
        // A box thinner than 1e-7 on any axis becomes EMPTY.
        if (box.maxX() - box.minX() < 1.0E-7 || box.maxY() - box.minY() < 1.0E-7 || box.maxZ() - box.minZ() < 1.0E-7) {
            return EMPTY;
        }

        int[] bits = new int[3];
        for (int axis = 0; axis <= 2; axis++) {
            bits[axis] = findBits(box.min(axis), box.max(axis));

            if (bits[axis] < 0) {
                // Fallback: one cell from index 0 to 1 with the box's own bounds as coordinates;
                // cube is false, so findIndex binary-searches.
                return new EntityShape(
                        new double[][]{{box.minX(), box.maxX()}, {box.minY(), box.maxY()}, {box.minZ(), box.maxZ()}},
                        new int[]{0, 0, 0}, new int[]{1, 1, 1}, false);
            }
        }

        double[][] coords = new double[3][];
        int[] from = new int[3];
        int[] to = new int[3];
        for (int axis = 0; axis <= 2; axis++) {
            // Example: bounds 0.25 and 0.75 give bits 2, so size is 4, coords are 0, .25, .5, .75,
            // 1, from is 1 and to is 3.
            int size = 1 << bits[axis];
            coords[axis] = new double[size + 1];
            for (int i = 0; i <= size; i++) {
                coords[axis][i] = i / (double) size;
            }

            from[axis] = (int) Math.round(box.min(axis) * size);
            to[axis] = (int) Math.round(box.max(axis) * size);
        }

        return new EntityShape(coords, from, to, true);
    }

    // Smallest power-of-two grid (up to 8 cells) that both bounds lie on; -1 if none.
    private static int findBits(double min, double max) {
        // Bounds outside [0, 1] beyond the tolerance cannot lie on a unit grid.
        if (min < -1.0E-7 || max > 1.0000001) {
            return -1;
        }

        for (int bits = 0; bits <= 3; bits++) {
            int intervals = 1 << bits;
            double shMin = min * intervals;
            double shMax = max * intervals;
            // The tolerance is multiplied by intervals so it stays 1e-7 in unscaled units.
            boolean foundMin = Math.abs(shMin - Math.round(shMin)) < 1.0E-7 * intervals;
            boolean foundMax = Math.abs(shMax - Math.round(shMax)) < 1.0E-7 * intervals;
            if (foundMin && foundMax) {
                return bits;
            }
        }

        return -1;
    }

    int size(int axis) {
        return coords[axis].length - 1;
    }

    double coord(int axis, int index) {
        return coords[axis][index];
    }

    AABB box() {
        return new AABB(
                coords[0][from[0]], coords[1][from[1]], coords[2][from[2]],
                coords[0][to[0]], coords[1][to[1]], coords[2][to[2]]);
    }

    boolean empty() {
        // An index range of zero width on any axis leaves no solid cells.
        return from[0] >= to[0] || from[1] >= to[1] || from[2] >= to[2];
    }

    /**
     * Clips a movement distance along {@code aAxis} so the moving box stops at this shape's face.
     */
    double collide(int aAxis, AABB moving, double distance) {
        if (empty()) {
            return distance;
        } else if (Math.abs(distance) < 1.0E-7) {
            return 0;
        }

        int bAxis = (aAxis + 1) % 3;
        int cAxis = (aAxis + 2) % 3;

        double maxA = moving.max(aAxis);
        double minA = moving.min(aAxis);

        // Nudging inward keeps an edge that sits exactly on a grid line out of the neighbouring
        // cell.
        int aMin = findIndex(aAxis, minA + 1.0E-7);
        int aMax = findIndex(aAxis, maxA - 1.0E-7);

        // Index ranges on the other two axes, clamped to the grid.
        int bMin = Math.max(0, findIndex(bAxis, moving.min(bAxis) + 1.0E-7));
        int bMax = Math.min(size(bAxis), findIndex(bAxis, moving.max(bAxis) - 1.0E-7) + 1);
        int cMin = Math.max(0, findIndex(cAxis, moving.min(cAxis) + 1.0E-7));
        int cMax = Math.min(size(cAxis), findIndex(cAxis, moving.max(cAxis) - 1.0E-7) + 1);

        // The moving box's cell range must overlap the solid range on both perpendicular axes, or
        // no face lies in its path.
        boolean facing = Math.max(bMin, from[bAxis]) < Math.min(bMax, to[bAxis])
                && Math.max(cMin, from[cAxis]) < Math.min(cMax, to[cAxis]);
        if (!facing) {
            return distance;
        }

        if (distance > 0) {
            // Moving up: the first solid cell past the moving box's top cell; the distance runs to
            // that cell's lower coordinate.
            int stop = Math.max(aMax + 1, from[aAxis]);
            if (stop < to[aAxis]) {
                double newDistance = coord(aAxis, stop) - maxA;
                // Up to 1e-7 of overlap is tolerated; a box already further past the face is not
                // clipped.
                if (newDistance >= -1.0E-7) {
                    distance = Math.min(distance, newDistance);
                }
            }
        } else if (distance < 0) {
            // Moving down: the last solid cell below the moving box's bottom cell; stop + 1 is
            // that cell's upper coordinate.
            int stop = Math.min(aMin - 1, to[aAxis] - 1);
            if (stop >= from[aAxis]) {
                double newDistance = coord(aAxis, stop + 1) - minA;
                if (newDistance <= 1.0E-7) {
                    distance = Math.max(distance, newDistance);
                }
            }
        }

        return distance;
    }

    /**
     * Index of the grid cell holding {@code coord}: -1 below the first coordinate, size at or above the last.
     */
    private int findIndex(int axis, double coord) {
        if (cube) {
            int size = size(axis);
            // On a cube grid the cell is the floor of coord times size, clamped to the range -1 to
            // size.
            return Mth.floor(Mth.clamp(coord * size, -1.0, size));
        } else {
            int min = 0;
            int range = size(axis) + 1;
            // The search counts coordinates not above coord; one less than that count is the cell
            // index.
            while (range > 0) {
                int half = range / 2;
                int mid = min + half;
                if (coord < coord(axis, mid)) {
                    range = half;
                } else {
                    min = mid + 1;
                    range -= half + 1;
                }
            }

            return min - 1;
        }
    }
}
