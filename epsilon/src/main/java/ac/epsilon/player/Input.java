package ac.epsilon.player;

/**
 * The movement keys a client holds, as its player input packet reports them. The move impulses
 * follow the vanilla keyboard input, so they match the client's to the bit.
 */
public record Input(boolean forward, boolean backward, boolean left, boolean right,
                    boolean jump, boolean shift, boolean sprint) {
    /**
     * All seven keys released, so flags() is 0 and moveX(), moveY() and isMoving() give 0 and
     * false.
     */
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);

    /** The player input packet's bits: forward 0x01 up to sprint 0x40, in component order. */
    public int flags() {
        return (forward ? 0x01 : 0) | (backward ? 0x02 : 0) | (left ? 0x04 : 0) | (right ? 0x08 : 0)
                | (jump ? 0x10 : 0) | (shift ? 0x20 : 0) | (sprint ? 0x40 : 0);
    }

    /** Sideways impulse, left positive, of the normalised key vector (0.70710677 on a diagonal). */
    public float moveX() {
        return normalised(impulse(left, right), impulse(forward, backward));
    }

    /** Forward impulse, forward positive, of the normalised key vector. */
    public float moveY() {
        return normalised(impulse(forward, backward), impulse(left, right));
    }

    public boolean hasForwardImpulse() {
        // The threshold only rejects zero and negative impulses. Forward alone gives 1, forward
        // with a side key gives 0.70710677, and backward gives a negative value.
        return moveY() > 1.0E-5F;
    }

    public boolean isMoving() {
        return moveX() != 0 || moveY() != 0;
    }

    private static float impulse(boolean positive, boolean negative) {
        // Opposite keys held together cancel to 0, the same as neither key.
        return positive == negative ? 0 : positive ? 1 : -1;
    }

    // Divides by the float length, and a vector shorter than 1e-4 counts as none.
    private static float normalised(float value, float other) {
        // With impulses of -1, 0 or 1 the length is only 0, 1 or about 1.4142135. The cutoff
        // therefore only catches the zero vector, which would otherwise divide 0 by 0.
        float length = (float) Math.sqrt(value * value + other * other);
        return length < 1.0E-4F ? 0 : value / length;
    }
}
