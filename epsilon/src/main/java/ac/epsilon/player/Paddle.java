/*
 * Pairs two independent flags, left and right, as an immutable value.
 */
package ac.epsilon.player;

public record Paddle(boolean left, boolean right) { }
