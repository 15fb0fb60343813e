package ac.epsilon.session;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the pings sent to a client and their pongs, running queued work once the client has
 * answered the pings sent before it. Our own pings use ids from a fixed range, allocated counting
 * down and cycled.
 */
public final class Confirm {
    /**
     * Own ids run from -100 down to -400, then wrap; other pings are tracked but never counted as
     * ours.
     */
    static final int ID_MAX = -100;
    static final int ID_MIN = -400;
    private static final long TIMEOUT_NANOS = 30_000_000_000L;

    private int nextId = ID_MAX;

    private int sent;
    private int received;
    private long receivedAfter = -1;
    private long answeredAt = -1;
    private long pingsSent;
    private long pingsReceived;
    /**
     * Ring indexed by own-ping sequence; its length stays a power of two so masking works.
     */
    private long[] visibleAt = new long[64];

    /** Every ping sent, in order, with its send time; a pong answers the head. */
    private int[] pendingIds = new int[64];
    private long[] pendingAt = new long[64];
    private int pendingHead;
    private int pendingSize;
    /** Trailing pings of the latest bundle not yet closed; their times are set when it closes. */
    private int bundledPings;
    private int bundledOwnPings;

    private final List<Wait> waits = new ArrayList<>();
    private final List<Runnable> afterTick = new ArrayList<>();

    private String fault;

    /** A pong's id, read through the pong wrapper. */
    static int pongId(Profile profile, Tape.Record record) {
        return Packets.read(new WrapperPlayClientPong(0), profile, record).getId();
    }

    /** Run now if every ping sent is answered, otherwise once they are. */
    public void pre(Runnable run) {
        if (received == sent) { run.run(); return; }
        waits.add(new Wait(sent, run));
    }

    /** Run once the next ping sent is answered. */
    public void post(Runnable run) {
        waits.add(new Wait(sent + 1, run));
    }

    /** Run {@code apply} once the next ping sent is answered, then {@code certain} at the following
     * {@link #onTick}. */
    public void of(Runnable apply, Runnable certain) {
        // certain runs at the tick after apply, never in the same pass.
        waits.add(new Wait(sent + 1, () -> { apply.run(); afterTick.add(certain); }));
    }

    /** Runs the work queued for after the tick. */
    void onTick() {
        if (afterTick.isEmpty()) return;
        // A copy, since work run here may queue more for the next tick.
        List<Runnable> run = List.copyOf(afterTick);
        afterTick.clear();
        for (Runnable next : run) next.run();
    }

    public int allocate() {
        if (nextId < ID_MIN) nextId = ID_MAX;
        return nextId--;
    }

    public int sent() { return sent; }
    public int received() { return received; }

    /** When the own ping answered by the latest own pong became visible, or -1 before any. */
    public long receivedAfter() { return receivedAfter; }

    /** When the ping answered by the latest pong was sent, or -1 if that pong was rejected. */
    public long answeredAt() { return answeredAt; }

    /** Pings sent and pongs received so far. */
    public long pingsSent() { return pingsSent; }
    public long pingsReceived() { return pingsReceived; }

    /** The latest fault, or null. */
    public String fault() { return fault; }

    void onSent(int id, long timeNanos, boolean bundled) {
        if (pendingSize == pendingIds.length) growPending();
        int slot = (pendingHead + pendingSize++) & (pendingIds.length - 1);
        pendingIds[slot] = id;
        ++pingsSent;
        // -1 marks a time unknown until bundleClosed; a pong for it is rejected.
        pendingAt[slot] = bundled ? -1 : timeNanos;
        if (bundled) bundledPings++;
        if (!ours(id)) return;
        if (sent - received == visibleAt.length) growVisible();
        visibleAt[sent & (visibleAt.length - 1)] = bundled ? -1 : timeNanos;
        if (bundled) bundledOwnPings++;
        sent++;
    }

    /** A bundle closed: the pings sent within it take the close time. */
    void bundleClosed(long timeNanos) {
        int pendingMask = pendingIds.length - 1;
        // The bundled pings are the last bundledPings entries of the queue.
        for (int i = pendingSize - bundledPings; i < pendingSize; i++)
            pendingAt[(pendingHead + i) & pendingMask] = timeNanos;
        int ringMask = visibleAt.length - 1;
        for (int s = sent - bundledOwnPings; s != sent; s++)
            visibleAt[s & ringMask] = timeNanos;
        bundledPings = 0;
        bundledOwnPings = 0;
    }

    void onPong(int id, long timeNanos) {
        answeredAt = -1;
        // Pongs must answer pings strictly in send order; a mismatch changes nothing but the
        // fault.
        if (pendingSize == 0 || pendingIds[pendingHead] != id) { fault = "pong without ping"; return; }
        if (pendingAt[pendingHead] < 0) { fault = "pong before bundle close"; return; }
        boolean ours = ours(id);
        if (ours && received == sent) { fault = "pong without ping"; return; }
        answeredAt = pendingAt[pendingHead];
        ++pingsReceived;
        pendingHead = (pendingHead + 1) & (pendingIds.length - 1);
        --pendingSize;
        if (!ours) return;
        receivedAfter = visibleAt[received & (visibleAt.length - 1)];
        ++received;
        fire();
    }

    /** Faults when the oldest unanswered own ping has been visible longer than the timeout. */
    void checkTimeout(long timeNanos) {
        long first = received == sent ? -1 : visibleAt[received & (visibleAt.length - 1)];
        // Each check overwrites fault, clearing it when nothing is overdue.
        fault = first < 0 || timeNanos - first <= TIMEOUT_NANOS ? null : "confirm timeout";
    }

    private void fire() {
        if (waits.isEmpty()) return;
        // Indexed, since work run here may queue more waits.
        for (int i = 0; i < waits.size(); ) {
            Wait wait = waits.get(i);
            // Difference compare stays right across int overflow.
            if (received - wait.at >= 0) {
                waits.remove(i);
                wait.run.run();
            } else i++;
        }
    }

    private void growVisible() {
        long[] grown = new long[visibleAt.length * 2];
        // Entries are re-placed by sequence, since the new mask differs.
        for (int s = received; s != sent; s++) grown[s & (grown.length - 1)] = visibleAt[s & (visibleAt.length - 1)];
        visibleAt = grown;
    }

    private void growPending() {
        int[] grown = new int[pendingIds.length * 2];
        long[] times = new long[grown.length];
        int mask = pendingIds.length - 1;
        for (int i = 0; i < pendingSize; i++) {
            int slot = (pendingHead + i) & mask;
            grown[i] = pendingIds[slot];
            times[i] = pendingAt[slot];
        }
        pendingIds = grown;
        pendingAt = times;
        pendingHead = 0;
    }

    static boolean ours(int id) {
        return id <= ID_MAX && id >= ID_MIN;
    }

    private record Wait(int at, Runnable run) {}
}
