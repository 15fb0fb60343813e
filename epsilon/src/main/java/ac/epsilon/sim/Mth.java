package ac.epsilon.sim;

/**
 * The vanilla client's math helpers, reproduced to the bit: movement depends on the exact
 * rounding of each one, so none of them may be swapped for a library call that rounds otherwise.
 */
public final class Mth {
    /** The client's 65536-step sine table over one turn. */
    private static final float[] SIN = new float[65536];

    static {
        // Entry i is the sine of i steps at 10430.378350470453 steps per radian, which is 65536
        // over two pi, so the table spans exactly one turn.
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i / 10430.378350470453);
    }

    private Mth() {
    }

    public static float sin(double radians) {
        // The mask wraps any angle, negative ones included, onto the table: a step index of -1
        // reads entry 65535.
        return SIN[(int) ((long) (radians * 10430.378350470453) & 65535L)];
    }

    /** A quarter turn (16384 steps) ahead of {@link #sin}. */
    public static float cos(double radians) {
        return SIN[(int) ((long) (radians * 10430.378350470453 + 16384.0) & 65535L)];
    }

    public static int floor(float value) {
        int i = (int) value;
        // The cast truncates toward zero, so a negative fraction steps down one more: -0.5 casts
        // to 0 and returns -1.
        return value < i ? i - 1 : i;
    }

    public static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static int ceil(double value) {
        int i = (int) value;
        // The same truncation rounds a positive fraction up: 0.5 casts to 0 and returns 1, while
        // -0.5 casts to 0 and stays 0.
        return value > i ? i + 1 : i;
    }

    /** Unlike {@code Math.clamp}, -0.0 against a 0.0 minimum stays -0.0, as on the client. */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** As the float overload. */
    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** Equal within the client's float tolerance of 1e-5. */
    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    public static double square(double value) {
        return value * value;
    }

    public static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }
}
