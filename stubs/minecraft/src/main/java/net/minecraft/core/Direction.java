/* Stands in for Minecraft (not its code): the six directions. */
package net.minecraft.core;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/** Directions in their id order. */
public enum Direction {
    DOWN(Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(Axis axis, AxisDirection axisDirection, int stepX, int stepY, int stepZ) {
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public static Direction from3DDataValue(int value) {
        return values()[Math.abs(value % 6)];
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    /** The direction closest to the vector. */
    public static Direction getApproximateNearest(Vec3 vector) {
        Direction best = NORTH;
        // For a zero vector every dot product is 0, so DOWN wins because it is tried first;
        // Minecraft starts its best dot at the smallest positive float, so a zero vector gives
        // NORTH there.
        double max = Double.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            double dot = vector.x * direction.stepX + vector.y * direction.stepY + vector.z * direction.stepZ;
            if (dot > max) {
                max = dot;
                best = direction;
            }
        }
        return best;
    }

    /** The three axes. */
    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Toward larger or smaller coordinates. */
    public enum AxisDirection { POSITIVE, NEGATIVE }
}
