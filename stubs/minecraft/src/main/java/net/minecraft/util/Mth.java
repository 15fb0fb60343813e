/* Stands in for Minecraft (not its code): small math helpers. */
package net.minecraft.util;

/** Rounding, clamping, interpolation and table trigonometry helpers. */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    /** The client's 65536-step sine table over one turn. */
    private static final float[] SIN = new float[65536];

    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i / 10430.378350470453);
    }

    private Mth() {
    }

    public static float sin(double radians) {
        return SIN[(int) ((long) (radians * 10430.378350470453) & 65535L)];
    }

    /** A quarter turn (16384 steps) ahead of {@link #sin}. */
    public static float cos(double radians) {
        return SIN[(int) ((long) (radians * 10430.378350470453 + 16384.0) & 65535L)];
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    /** Interpolates angles the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    public static double rotLerp(double delta, double start, double end) {
        return start + delta * wrapDegrees(end - start);
    }

    /** The larger absolute value of the two. */
    public static double absMax(double first, double second) {
        return Math.max(Math.abs(first), Math.abs(second));
    }

    /** Bits needed for values 0 .. value - 1 (at least 0). */
    public static int ceillog2(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /** An angle as a 1/256 turn byte. */
    public static byte packDegrees(float degrees) {
        return (byte) floor(degrees * 256.0F / 360.0F);
    }

    public static float unpackDegrees(byte packed) {
        return packed * 360 / 256.0F;
    }
}
