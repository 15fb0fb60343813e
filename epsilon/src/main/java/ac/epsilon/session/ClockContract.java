package ac.epsilon.session;

/**
 * How a client measures elapsed time and turns it into ticks, as the vanilla timer does: each
 * frame it reads a clock in whole steps of {@code resolutionNanos}, adds the steps since the last
 * frame divided by the tick period to a float residual, runs the whole ticks (at most ten) and
 * keeps the fraction.
 *
 * <p>{@code rateTolerance} is how far, as a fraction, the client's clock may run fast or slow
 * against the server's: an early bound is carried across every tick of a connection, so even a
 * crystal's drift would add up to a false early tick if the bounds assumed equal rates.
 */
public record ClockContract(long resolutionNanos, double rateTolerance) {}
