/*
 * Computes collisions of an axis-aligned box with world blocks and with entity boxes. allColliders
 * scans the block cells around a box, picks each cell's shape through shape() and tests it for
 * overlap; colliders() uses that scan to gather overlapping shapes into a Colliders. collide()
 * then clips a movement against those shapes one axis at a time and, when the box is on the
 * ground, retries with step-up heights. The player context set by player() (body, boots,
 * descending flag and entity source) is shared state: it changes powder snow and scaffolding
 * shapes and supplies the entity boxes. Until player() is called, plain block shapes apply and no
 * entity boxes are returned.
 */
package ac.epsilon.sim;

import ac.epsilon.world.Blocks;
import ac.epsilon.world.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Block and entity collision against the world, with player-specific collision context. */
public final class Collide {
    /**
     * Compared in allColliders to admit cells that lie on the outer layer on two axes.
     */
    private static final String MOVING_PISTON = "minecraft:moving_piston";
    private final World world;
    private final Blocks blocks;
    /**
     * Null until player() is called; shape() then returns unadjusted shapes.
     */
    private Body body;
    private boolean leatherBoots;
    private boolean descending;
    /**
     * Supplies entity boxes inside an area; NONE returns an empty list, so noCollision reduces to
     * the block test.
     */
    @FunctionalInterface public interface EntityCollisions { EntityCollisions NONE = area -> List.of(); List<AABB> in(AABB area); }
    private EntityCollisions entities = EntityCollisions.NONE;

    public Collide(World world, Blocks blocks) { this.world = world; this.blocks = blocks; }
    /** Binds the player context used by shape() and entity collisions. */
    public Collide player(Body body, boolean leatherBoots, boolean descending, EntityCollisions entities) {
        // Replaces all four context fields on each call and returns this, so it can be chained
        // after construction.
        this.body = body; this.leatherBoots = leatherBoots; this.descending = descending; this.entities = entities; return this;
    }

    /**
     * Changes only the descending flag, leaving the rest of the bound context as it was.
     */
    void descending(boolean descending) { this.descending = descending; }

    /** Collision shape of a state at block height y, adjusted for the bound player. */
    int shape(int state, int y) {
        // Without a bound player, or for states lacking DYNAMIC_SHAPE, the plain state shape
        // applies.
        if (body == null || !blocks.is(state, Blocks.DYNAMIC_SHAPE)) return blocks.shape(state);
        String name = blocks.name(state);
        if (name.equals("minecraft:powder_snow")) {
            // A fall distance over 2.5 selects the falling shape, whatever the boots or the
            // descending flag.
            if (body.fallDistance > 2.5) return blocks.powderSnowFallingShape();
            // Standing counts as body.y above the block top minus a small tolerance; e.g. block
            // y=64 and body.y=65.0 gives 65.0 > 64.99999, so the standing shape applies if not
            // descending. Otherwise control falls through to the plain shape.
            if (leatherBoots && body.y > y + 1.0 - 1.0e-5F && !descending) return blocks.powderSnowStandingShape();
        } else if (name.equals("minecraft:scaffolding")) {
            // Above the top and not descending, the scaffolding keeps its plain shape; the bottom
            // variant needs the body at or above the block's own base.
            if (body.y > y + 1.0 - 1.0e-5F && !descending) return blocks.shape(state);
            if (blocks.is(state, Blocks.SCAFFOLDING_BOTTOM) && body.y > (double) y - 1.0e-5F) return blocks.scaffoldingBottomShape();
            // In every other case the shape of state 0 is used.
            return blocks.shape(0);
        }
        return blocks.shape(state);
    }

    public Blocks blocks() { return blocks; }
    public boolean loaded(int x, int z) { return world.loaded(x, z); }
    public int minY() { return world.minY(); }

    /**
     * True when a block on the ray from {@code from} to {@code to} that resets fall distance
     * contains the start point (nudged along the movement) or is hit by the ray.
     */
    public boolean resetsFallDistance(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // Test point is the start moved 0.1% of the way along the movement, used to decide whether
        // the start lies inside a candidate block.
        Vec3 test = from.add(delta.x() * 0.001, delta.y() * 0.001, delta.z() * 0.001);
        return BlockRay.trace(from, to, (x, y, z) -> {
            int s = state(x, y, z);
            // Movements with squared length under 1e-7 never count, even inside a qualifying
            // block.
            if (!blocks.is(s, Blocks.RESETS_FALL_DISTANCE) || delta.lengthSquared() < 1.0e-7) return false;
            // Half-open unit-cube containment of the nudged start point.
            if (test.x() - x >= 0 && test.x() - x < 1 && test.y() - y >= 0 && test.y() - y < 1 && test.z() - z >= 0 && test.z() - z < 1) return true;
            // The hit test uses the full unit cube of the block, not its collision shape.
            return new AABB(x, y, z, x + 1, y + 1, z + 1).clip(from, to) != null;
        });
    }

    /** Floors the min bounds and ceils the max bounds, returning on the first fluid found. */
    public boolean containsAnyLiquid(AABB box) {
        // With min floored and max ceiled, a box spanning x 0.3 to 1.0 scans only block 0, since
        // maxX = 1 is exclusive.
        int minX = Mth.floor(box.minX()), maxX = Mth.ceil(box.maxX());
        int minY = Mth.floor(box.minY()), maxY = Mth.ceil(box.maxY());
        int minZ = Mth.floor(box.minZ()), maxZ = Mth.ceil(box.maxZ());
        for (int x = minX; x < maxX; x++) for (int y = minY; y < maxY; y++) for (int z = minZ; z < maxZ; z++)
            if (hasFluid(x, y, z)) return true;
        return false;
    }

    public boolean hasFluid(int x, int y, int z) { return blocks.is(state(x, y, z), Blocks.FLUID); }

    /** State at the position, or 0 when the world reports none. */
    public int state(int x, int y, int z) { int s = world.state(x, y, z); return s == World.UNLOADED ? 0 : s; }

    /** Collected non-empty block collision shapes with their block positions, plus entity shapes. */
    public static final class Colliders {
        /**
         * Empty by default; callers assign entity shapes after the block scan.
         */
        List<EntityShape> entities = List.of();
        /**
         * Parallel arrays holding the shape index and block position of each collected entry; only
         * the first n slots are valid.
         */
        int[] shape; int[] x; int[] y; int[] z; int n;
        { shape = new int[16]; x = new int[16]; y = new int[16]; z = new int[16]; }

        /**
         * Doubles capacity when full and always returns true, so as a CollisionPredicate it never
         * stops the scan.
         */
        boolean add(int shape, int x, int y, int z) {
            if (n == this.shape.length) {
                this.shape = Arrays.copyOf(this.shape, n * 2);
                this.x = Arrays.copyOf(this.x, n * 2); this.y = Arrays.copyOf(this.y, n * 2); this.z = Arrays.copyOf(this.z, n * 2);
            }
            this.shape[n] = shape; this.x[n] = x; this.y[n] = y; this.z[n] = z; n++;
            return true;
        }

        public int size() { return n; }
    }

    @FunctionalInterface
    interface CollisionPredicate {
        /**
         * Returning false stops the scan and makes allColliders return false.
         */
        boolean test(int shape, int blockX, int blockY, int blockZ);
    }

    public Colliders colliders(AABB box) {
        Colliders out = new Colliders();
        // Because add always returns true, the scan visits every cell and collects all overlapping
        // shapes.
        allColliders(box, out::add);
        return out;
    }

    public boolean noBlockCollision(AABB box) {
        // The first overlapping shape ends the scan with false, so true means no block shape
        // touches the box.
        return allColliders(box, (shape, x, y, z) -> false);
    }

    public boolean noCollision(AABB box) {
        // Entities are only queried when no block collides.
        return noBlockCollision(box) && entities.in(box).isEmpty();
    }

    List<EntityShape> entityShapes(AABB area) {
        List<AABB> boxes = entities.in(area);
        if (boxes.isEmpty()) return List.of();
        List<EntityShape> shapes = new ArrayList<>(boxes.size());
        for (AABB box : boxes) shapes.add(EntityShape.of(box));
        return shapes;
    }

    boolean allColliders(AABB box, CollisionPredicate predicate) {
        // Bounds are widened by 1e-7 and padded one cell outward; e.g. x 2.0 to 2.6 gives minX
        // floor(1.9999999)-1 = 0 and maxX floor(2.6000001)+1 = 3, so sizeX is 4.
        int minX = Mth.floor(box.minX() - 1.0e-7) - 1;
        int maxX = Mth.floor(box.maxX() + 1.0e-7) + 1;
        int minY = Mth.floor(box.minY() - 1.0e-7) - 1;
        int maxY = Mth.floor(box.maxY() + 1.0e-7) + 1;
        int minZ = Mth.floor(box.minZ() - 1.0e-7) - 1;
        int maxZ = Mth.floor(box.maxZ() + 1.0e-7) + 1;
        int sizeX = maxX - minX + 1, sizeY = maxY - minY + 1, sizeZ = maxZ - minZ + 1;
        World.Column column = null;
        int minWorldY = world.minY();
        for (int zAxis = 0; zAxis < sizeZ; zAxis++) {
            for (int yAxis = 0; yAxis < sizeY; yAxis++) {
                for (int xAxis = 0; xAxis < sizeX; xAxis++) {
                    // Number of axes on which this position lies on the outer layer.
                    int outerAxes = (xAxis == 0 || xAxis == sizeX - 1 ? 1 : 0) + (yAxis == 0 || yAxis == sizeY - 1 ? 1 : 0)
                            + (zAxis == 0 || zAxis == sizeZ - 1 ? 1 : 0);
                    // Cells on the outer layer of all three axes (the corners) are never
                    // considered.
                    if (outerAxes == 3) continue;
                    int x = minX + xAxis, y = minY + yAxis, z = minZ + zAxis;
                    // Column coordinates are the block coordinates shifted right by 4; the last
                    // column is reused while consecutive cells stay inside it.
                    int cx = x >> 4, cz = z >> 4;
                    if (column == null || column.x() != cx || column.z() != cz) column = world.column(cx, cz);
                    // Cells whose column the world does not return are skipped.
                    if (column == null) continue;
                    int state = column.state(x, y, z, minWorldY);
                    if (state == -1) continue;
                    // Edge-of-ring cells count only for LARGE states, and cells outer on two
                    // axes only for moving pistons, so taller-than-a-block shapes can still reach
                    // into the box.
                    if (outerAxes == 1 && !blocks.is(state, Blocks.LARGE)) continue;
                    if (outerAxes == 2 && !blocks.name(state).equals(MOVING_PISTON)) continue;
                    // Shape depends on the bound player context and the cell's height.
                    int shape = shape(state, y);
                    if (blocks.empty(shape)) continue;
                    // Cube shapes are tested as the full unit box, bypassing the voxel merge.
                    if (blocks.cube(shape)) {
                        if (box.intersects(x, y, z, x + 1.0, y + 1.0, z + 1.0) && !predicate.test(shape, x, y, z)) return false;
                        continue;
                    }
                    // Non-cube shapes need a voxel-level overlap before the predicate is
                    // consulted.
                    if (joinIsNotEmpty(shape, x, y, z, box) && !predicate.test(shape, x, y, z)) return false;
                }
            }
        }
        return true;
    }

    // True when the shape placed at the block overlaps the box: bounds check first, then
    // only the merged intervals inside the box are checked against the shape's voxels.
    private boolean joinIsNotEmpty(int shape, int x, int y, int z, AABB box) {
        for (int a = 0; a < 3; a++) {
            double o = a == 0 ? x : a == 1 ? y : z;
            // Rejects early when the shape's bounds and the box are apart by more than 1e-7 on any
            // axis.
            if (blocks.max(shape, a) + o < box.min(a) - 1.0e-7
                    || box.max(a) < blocks.min(shape, a) + o - 1.0e-7) return false;
        }
        Merged ix = merge(shape, 0, x, box.minX(), box.maxX());
        Merged iy = merge(shape, 1, y, box.minY(), box.maxY());
        Merged iz = merge(shape, 2, z, box.minZ(), box.maxZ());
        for (int i = 0; i < ix.n; i++) {
            // Keeps only segments that pair a valid shape voxel with the box interval (second
            // index 0).
            if (ix.first[i] < 0 || ix.second[i] != 0) continue;
            for (int j = 0; j < iy.n; j++) {
                if (iy.first[j] < 0 || iy.second[j] != 0) continue;
                for (int k = 0; k < iz.n; k++) {
                    if (iz.first[k] < 0 || iz.second[k] != 0) continue;
                    // A single filled voxel in the intersected region is enough to report overlap.
                    if (blocks.fullWide(shape, ix.first[i], iy.first[j], iz.first[k])) return true;
                }
            }
        }
        return false;
    }

    private record Merged(int[] first, int[] second, int n) {}

    // Merges the shape's coordinates on one axis with the interval [from, to], with epsilon equality,
    // recording the pair of source indices for each merged segment.
    private Merged merge(int shape, int axis, double offset, double from, double to) {
        // The box interval contributes two coordinates, from and to.
        final int size1 = blocks.size(shape, axis), size2 = 2;
        double upper1 = blocks.coord(shape, axis, size1) + offset, lower1 = blocks.coord(shape, axis, 0) + offset;
        // No overlap on this axis yields zero segments, so joinIsNotEmpty finds nothing.
        if (upper1 < from - 1.0e-7 || to < lower1 - 1.0e-7) return new Merged(new int[0], new int[0], 0);
        // A single voxel whose bounds equal the interval exactly gives one segment pairing index 0
        // with 0.
        if (size1 == 1 && lower1 == from && upper1 == to) return new Merged(new int[]{0}, new int[]{0}, 1);
        int cap = size1 + 1 + size2, index = 0, i = 0, j = 0;
        int[] f = new int[cap], g = new int[cap];
        double last = Double.NaN;
        while (true) {
            boolean iDone = i >= size1 + 1, jDone = j >= size2;
            if (iDone && jDone) break;
            double secondJ = j == 0 ? from : to;
            // Takes the shape coordinate when it is below the current interval endpoint within
            // 1e-7, so ties advance the shape side first.
            boolean didI = !iDone && (jDone || blocks.coord(shape, axis, i) + offset < secondJ + 1.0e-7);
            if (didI) {
                i++;
                // Coordinates before the interval starts or after it ends produce no segment.
                if (j == 0 || jDone) continue;
            } else {
                j++;
                if (i == 0 || iDone) continue;
            }
            int li = i - 1, lj = j - 1;
            double next = didI ? blocks.coord(shape, axis, li) + offset : lj == 0 ? from : to;
            // A coordinate within 1e-7 of the previous one overwrites the last entry instead of
            // adding a near-empty segment.
            if (last >= next - 1.0e-7) { f[index - 1] = li; g[index - 1] = lj; }
            else { f[index] = li; g[index] = lj; index++; last = next; }
        }
        // Entries are boundary points, so the segment count is one less, never below zero.
        return new Merged(f, g, Math.max(1, index) - 1);
    }

    public double collide(int axis, AABB moving, Colliders shapes, double distance) {
        for (EntityShape entity : shapes.entities) {
            // Once the remaining distance is within 1e-7 of zero, exactly 0 is returned.
            if (Math.abs(distance) < 1.0e-7) return 0;
            // Entity shapes clip first, then block shapes each shrink the remaining distance in
            // turn.
            distance = entity.collide(axis, moving, distance);
        }
        for (int index = 0; index < shapes.n; index++) {
            if (Math.abs(distance) < 1.0e-7) return 0;
            distance = collideAxis(shapes.shape[index], shapes.x[index], shapes.y[index], shapes.z[index], axis, moving, distance);
        }
        return distance;
    }

    // Clips the movement along aAxis against the first filled voxel layer ahead of the moving box,
    // limited to the voxels its cross-axis projection spans.
    private double collideAxis(int shape, int bx, int by, int bz, int aAxis, AABB moving, double distance) {
        if (blocks.empty(shape)) return distance;
        if (Math.abs(distance) < 1.0e-7) return 0;
        // Cross axes follow cyclically (axis 1 gives 2 and 0), matching the index mapping in
        // fullWide.
        int bAxis = (aAxis + 1) % 3, cAxis = (aAxis + 2) % 3;
        double offA = offset(aAxis, bx, by, bz), offB = offset(bAxis, bx, by, bz), offC = offset(cAxis, bx, by, bz);
        double maxA = moving.max(aAxis), minA = moving.min(aAxis);
        // Voxel indices holding the moving box's faces, nudged 1e-7 inward so touching faces do
        // not count as inside.
        int aMin = findIndex(shape, aAxis, offA, minA + 1.0e-7), aMax = findIndex(shape, aAxis, offA, maxA - 1.0e-7);
        int bMin = Math.max(0, findIndex(shape, bAxis, offB, moving.min(bAxis) + 1.0e-7));
        // Cross-axis ranges are clamped to valid voxels; the +1 makes the upper bound exclusive.
        int bMax = Math.min(blocks.size(shape, bAxis), findIndex(shape, bAxis, offB, moving.max(bAxis) - 1.0e-7) + 1);
        int cMin = Math.max(0, findIndex(shape, cAxis, offC, moving.min(cAxis) + 1.0e-7));
        int cMax = Math.min(blocks.size(shape, cAxis), findIndex(shape, cAxis, offC, moving.max(cAxis) - 1.0e-7) + 1);
        int aSize = blocks.size(shape, aAxis);
        if (distance > 0) {
            // Moving positive, layers above the box's leading face are scanned upward; the first
            // filled voxel in the cross-section ends the search.
            for (int a = aMax + 1; a < aSize; a++) for (int b = bMin; b < bMax; b++) for (int c = cMin; c < cMax; c++)
                if (fullWide(shape, aAxis, a, b, c)) {
                    double limit = blocks.coord(shape, aAxis, a) + offA - maxA;
                    // Limit is the gap from the box's max to the voxel's lower face; e.g. face
                    // 65.0, maxA 64.5, distance 1.0 gives 0.5. A limit below -1e-7, already
                    // overlapping, leaves distance unchanged.
                    if (limit >= -1.0e-7) distance = Math.min(distance, limit);
                    return distance;
                }
        } else if (distance < 0) {
            // Mirror case: layers below the trailing face are scanned downward.
            for (int a = aMin - 1; a >= 0; a--) for (int b = bMin; b < bMax; b++) for (int c = cMin; c < cMax; c++)
                if (fullWide(shape, aAxis, a, b, c)) {
                    double limit = blocks.coord(shape, aAxis, a + 1) + offA - minA;
                    // Gap to the voxel's upper face; only limits up to 1e-7 clamp the negative
                    // distance.
                    if (limit <= 1.0e-7) distance = Math.max(distance, limit);
                    return distance;
                }
        }
        return distance;
    }

    private boolean fullWide(int shape, int aAxis, int a, int b, int c) {
        int x, y, z;
        switch (aAxis) {
            case 0 -> { x = a; y = b; z = c; }
            // Inverts the cyclic axis order used for bAxis and cAxis.
            case 1 -> { y = a; z = b; x = c; }
            default -> { z = a; x = b; y = c; }
        }
        return blocks.fullWide(shape, x, y, z);
    }

    private static double offset(int axis, int bx, int by, int bz) { return axis == 0 ? bx : axis == 1 ? by : bz; }

    // Largest index whose coordinate is <= coord (-1 when none).
    private int findIndex(int shape, int axis, double offset, double coord) {
        // Upper-bound binary search over the size+1 coordinates; e.g. coords 0, 0.5, 1 at offset
        // 64 and coord 64.7 give 1. Below all gives -1, at or above the last gives size.
        int min = 0, max = blocks.size(shape, axis) + 1, range = max - min;
        while (range > 0) {
            int half = range / 2, mid = min + half;
            if (coord < blocks.coord(shape, axis, mid) + offset) range = half;
            else { min = mid + 1; range -= half + 1; }
        }
        return min - 1;
    }

    // Resolves Y first, then the horizontal axis with the larger movement, then the other one.
    public double[] collideWithShapes(double mx, double my, double mz, AABB box, Colliders shapes) {
        // Nothing to hit, so the requested movement is returned unchanged.
        if (shapes.n == 0 && shapes.entities.isEmpty()) return new double[] {mx, my, mz};
        double rx = 0, ry = 0, rz = 0;
        // Equal horizontal magnitudes resolve x before z.
        boolean zFirst = Math.abs(mx) < Math.abs(mz);
        int[] order = zFirst ? new int[] {1, 2, 0} : new int[] {1, 0, 2};
        for (int axis : order) {
            double axisMovement = axis == 0 ? mx : axis == 1 ? my : mz;
            // Axes with zero movement are skipped and their result stays 0.
            if (axisMovement != 0) {
                // The box is offset by axes already resolved, so later axes collide from the new
                // position.
                double collision = collide(axis, box.move(rx, ry, rz), shapes, axisMovement);
                if (axis == 0) rx = collision; else if (axis == 1) ry = collision; else rz = collision;
            }
        }
        return new double[] {rx, ry, rz};
    }

    private double[] collideBoundingBox(double mx, double my, double mz, AABB box, List<EntityShape> entityColliders) {
        // Only shapes within the swept box are collected.
        Colliders colliders = colliders(box.expandTowards(mx, my, mz));
        colliders.entities = entityColliders;
        return collideWithShapes(mx, my, mz, box, colliders);
    }

    /**
     * Collides the movement with blocks and entities; when blocked horizontally while on ground,
     * tries step-up heights up to maxUpStep and takes the first that moves further horizontally.
     */
    public double[] collide(double mx, double my, double mz, AABB aabb, float maxUpStep, boolean onGround) {
        // Zero movement skips all collision work.
        boolean moves = Mth.lengthSquared(mx, my, mz) != 0;
        List<EntityShape> entityColliders = moves ? entityShapes(aabb.expandTowards(mx, my, mz)) : List.of();
        double[] step = moves ? collideBoundingBox(mx, my, mz, aabb, entityColliders) : new double[] {mx, my, mz};
        // An axis counts as collided when its result differs from the request.
        boolean xCollision = mx != step[0], yCollision = my != step[1], zCollision = mz != step[2];
        // Landing means downward movement was cut short.
        boolean onGroundAfterCollision = yCollision && my < 0;
        if (maxUpStep > 0 && (onGroundAfterCollision || onGround) && (xCollision || zCollision)) {
            // When landing occurred, step-up starts from the landed box; otherwise from the
            // original one.
            AABB grounded = onGroundAfterCollision ? aabb.move(0, step[1], 0) : aabb;
            AABB stepUp = grounded.expandTowards(mx, maxUpStep, mz);
            // Already on ground without landing, the area reaches 1e-5 down so supporting shapes
            // are included.
            if (!onGroundAfterCollision) stepUp = stepUp.expandTowards(0, -1.0e-5F, 0);
            Colliders colliders = colliders(stepUp);
            colliders.entities = entityColliders;
            // The vertical result already reached is excluded from the candidates.
            float stepHeightToSkip = (float) step[1];
            for (float candidate : candidateStepUpHeights(grounded, colliders, maxUpStep, stepHeightToSkip)) {
                double[] fromGround = collideWithShapes(mx, candidate, mz, grounded, colliders);
                // The first candidate, smallest first, that moves strictly further horizontally
                // than the plain result wins.
                if (fromGround[0] * fromGround[0] + fromGround[2] * fromGround[2]
                        > step[0] * step[0] + step[2] * step[2]) {
                    // Equals -step[1] after landing, else 0; e.g. step[1] = -0.2 and candidate y
                    // 0.5 return 0.3, relative to the original box.
                    double distanceToGround = aabb.minY() - grounded.minY();
                    return new double[] {fromGround[0], fromGround[1] - distanceToGround, fromGround[2]};
                }
            }
        }
        return step;
    }

    // Sorted unique Y coordinates of the colliders relative to the box bottom, within [0, maxStepHeight].
    private float[] candidateStepUpHeights(AABB box, Colliders colliders, float maxStepHeight, float stepHeightToSkip) {
        StepHeights heights = new StepHeights(box.minY(), maxStepHeight, stepHeightToSkip);
        for (EntityShape entity : colliders.entities)
            for (int coordIndex = 0; coordIndex <= entity.size(1); coordIndex++)
                if (!heights.offer(entity.coord(1, coordIndex))) break;
        for (int index = 0; index < colliders.n; index++) {
            int shape = colliders.shape[index];
            for (int coordIndex = 0; coordIndex <= blocks.size(shape, 1); coordIndex++)
                if (!heights.offer(blocks.coord(shape, 1, coordIndex) + colliders.y[index])) break;
        }
        return heights.sorted();
    }

    private static final class StepHeights {
        private final double minY;
        private final float maxStepHeight;
        private final float stepHeightToSkip;
        private float[] candidates = new float[4];
        private int n;

        StepHeights(double minY, float maxStepHeight, float stepHeightToSkip) {
            this.minY = minY;
            this.maxStepHeight = maxStepHeight;
            this.stepHeightToSkip = stepHeightToSkip;
        }

        boolean offer(double coord) {
            // Heights are relative to the box bottom; negatives and the skipped height are ignored
            // without stopping the caller.
            float relative = (float) (coord - minY);
            if (relative < 0 || relative == stepHeightToSkip) return true;
            // A height above the limit returns false, telling the caller to stop on this shape.
            if (relative > maxStepHeight) return false;
            // Duplicates are dropped by exact float equality.
            for (int i = 0; i < n; i++) if (candidates[i] == relative) return true;
            if (n == candidates.length) candidates = Arrays.copyOf(candidates, n * 2);
            candidates[n++] = relative;
            return true;
        }

        float[] sorted() {
            // Ascending order makes collide try the lowest step first.
            float[] sorted = Arrays.copyOf(candidates, n);
            Arrays.sort(sorted);
            return sorted;
        }
    }
}
