/*
 * Follows the ticks after the last attack. observe returns the next value for each tick,
 * restarting on ATTACK and resetting to NONE on NON_CREATIVE or when tracking lapses.
 */
package ac.epsilon.player;

public record AttackInput(long earliest, int ticks, boolean silentBlock) {
    public static final AttackInput NONE = new AttackInput(-1, 0, false);

    static final int SCREEN_MISS_TICKS = 10000;
    private static final long RELOAD_BOUND_NANOS = 1_999_000_000L;

    public enum Tick {
        ATTACK,
        SILENT_BLOCK,
        OTHER,
        NON_CREATIVE
    }

    public record Window(long earliest, long latest) {}

    /**
     * Tracking needs a started attack, fewer than SCREEN_MISS_TICKS ticks, and a window ending
     * within 1.999 s of the attack; an attack at 0 with latest 2_000_000_000 fails.
     */
    public boolean tracks(Window time) {
        return earliest >= 0
                && ticks < SCREEN_MISS_TICKS
                && time.latest() - earliest <= RELOAD_BOUND_NANOS;
    }

    public boolean needsStart(Window time) {
        return silentBlock && tracks(time);
    }

    public AttackInput observe(Tick tick, Window time) {
        if (tick == Tick.NON_CREATIVE) return NONE;
        if (tick == Tick.ATTACK) {
            return time.earliest() < 0 ? NONE : new AttackInput(time.earliest(), 0, false);
        }
        if (!tracks(time) || ticks + 1 == SCREEN_MISS_TICKS) return NONE;
        return new AttackInput(earliest, ticks + 1, tick == Tick.SILENT_BLOCK);
    }
}
