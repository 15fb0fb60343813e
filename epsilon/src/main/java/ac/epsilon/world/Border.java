/*
 * Tracks a world border for the simulation: its center, a coordinate limit, and a size that can
 * change linearly over ticks. apply takes the sealed update variants. A timed change stores its
 * start, target and tick count, and each tick() recomputes size while keeping the previous value
 * so sizeAt can blend within a tick. Edge queries put half the size on each side of the center and
 * clamp to plus or minus limit.
 */
package ac.epsilon.world;

import ac.epsilon.sim.Mth;

import lombok.EqualsAndHashCode;

/**
 * 模拟中使用的世界边界状态。
 *
 * <p>应用服务端的边界更新，并按刻推进尺寸插值。
 */
@EqualsAndHashCode
public final class Border {
    /** 世界边界的一次服务端更新。 */
    public sealed interface Update permits Initialize, Center, Size, Lerp {}

    public record Initialize(double x, double z, double from, double to, long ticks, int limit) implements Update {}

    public record Center(double x, double z) implements Update {}

    public record Size(double size) implements Update {}

    public record Lerp(double from, double to, long ticks) implements Update {}

    private double x;
    private double z;
    private int limit = 29_999_984;
    /**
     * The default size is twice the default limit, so the default edges sit exactly at plus or
     * minus limit.
     */
    private double from = 5.9999968E7D;
    private double to = from;
    private double duration;
    private long remaining;
    /** 当前边界大小。 */
    private double size = from;
    private double previous = from;
    private boolean moving;

    /** 应用一个已解析的服务器更新。 */
    public void apply(Update update) {
        // Exhaustive over the sealed interface, so no default branch is needed; a null update
        // throws NullPointerException.
        switch (update) {
            case Initialize initial -> {
                x = initial.x();
                z = initial.z();
                limit = initial.limit();
                // A non-positive tick count applies the target size at once.
                if (initial.ticks() > 0L) lerp(initial.from(), initial.to(), initial.ticks());
                else size(initial.to());
            }
            case Center center -> {
                x = center.x();
                z = center.z();
            }
            case Size value -> size(value.size());
            case Lerp value -> lerp(value.from(), value.to(), value.ticks());
        }
    }

    /** 在没有插值的情况下立即设置边界大小。 */
    private void size(double value) {
        moving = false;
        from = value;
        to = value;
        duration = 0D;
        remaining = 0L;
        size = value;
        previous = value;
    }

    /** 开始线性尺寸变化。 */
    private void lerp(double start, double end, long ticks) {
        // Equal endpoints are treated as a fixed size, with no motion started.
        if (start == end) {
            size(end);
            return;
        }
        from = start;
        to = end;
        duration = ticks;
        remaining = ticks;
        moving = true;
        size = calculate();
        previous = size;
    }

    private double calculate() {
        // Duration 10 and remaining 4 give progress 0.6, so a change from 100 to 50 yields 70;
        // with zero ticks progress is NaN, the comparison fails and the target is returned.
        double progress = (duration - remaining) / duration;
        return progress < 1D ? from + progress * (to - from) : to;
    }

    public void tick() {
        if (!moving) return;
        remaining--;
        // previous keeps the last tick's size for sizeAt; once remaining reaches 0, size(to) ends
        // the motion.
        previous = size;
        size = calculate();
        if (remaining <= 0L) size(to);
    }

    public double sizeAt(float partial) {
        // A partial of 0 gives the previous tick's size and a partial of 1 the current one.
        return moving ? previous + partial * (size - previous) : size;
    }

    public double minX(float partial) { return Mth.clamp(x - sizeAt(partial) / 2D, -limit, limit); }

    public double maxX(float partial) { return Mth.clamp(x + sizeAt(partial) / 2D, -limit, limit); }

    public double minZ(float partial) { return Mth.clamp(z - sizeAt(partial) / 2D, -limit, limit); }

    public double maxZ(float partial) { return Mth.clamp(z + sizeAt(partial) / 2D, -limit, limit); }

    public double x() { return x; }

    public double z() { return z; }

    public double size() { return size; }

    public int limit() { return limit; }

    public boolean contains(double x, double z) {
        // Minimum edges are inclusive and maximum edges exclusive, measured at partial 0.
        return x >= minX(0F) && x < maxX(0F) && z >= minZ(0F) && z < maxZ(0F);
    }

    /** 返回独立的状态副本。 */
    public Border copy() {
        Border copy = new Border();
        copy.x = x;
        copy.z = z;
        copy.limit = limit;
        copy.from = from;
        copy.to = to;
        copy.duration = duration;
        copy.remaining = remaining;
        copy.size = size;
        copy.previous = previous;
        copy.moving = moving;
        return copy;
    }
}
