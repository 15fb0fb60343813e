package ac.epsilon.session;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class CadenceTest {

    /**
     * Nanoseconds per millisecond; all times are in nanoseconds.
     */
    private static final long MS = 1_000_000L;

    /**
     * Four seconds of play from a client whose timer ticks every {@code periodMs}, fed to a Cadence as
     * Session feeds it; the first mismatch the default policy enforces, or null.
     */
    private static String play(float periodMs, long seed) {
        Random random = new Random(seed);
        // Fixed one-way delays of 10 to 99 ms, down to the client and up to the server.
        long down = (10 + random.nextInt(90)) * MS, up = (10 + random.nextInt(90)) * MS;
        // The server pings every tick, 48 to 52 ms apart; {visible at, received by the client at}.
        List<long[]> pings = new ArrayList<>();
        long received = 0;
        // Pings 48 to 52 ms apart for six seconds, enough to cover four seconds of play plus
        // delays.
        for (long visible = MS; visible < 6_000 * MS; visible += 48 * MS + random.nextInt(4_000) * 1_000L) {
            // The max keeps receipt in send order; jitter adds up to 5 ms.
            received = Math.max(received, visible + down + random.nextInt(5_000) * 1_000L);
            pings.add(new long[] {visible, received});
        }
        Cadence cadence = new Cadence(ClockPolicy.DEFAULT);
        // Joined when the join packet left the server, at time 0; the client sees it after the downlink delay.
        cadence.joined(0);
        // The vanilla timer: a millisecond clock, a float residual, at most ten ticks a frame.
        long now = -random.nextInt(1_000) * MS, clock = Math.floorDiv(now, MS), arrival = 0;
        float residual = random.nextFloat();
        int next = 0;
        while (now < 4_000 * MS) {
            long millis = Math.floorDiv(now, MS);
            // For example, 7 ms elapsed at a 50 ms period adds 0.14 ticks.
            residual += (millis - clock) / periodMs;
            clock = millis;
            int ticks = (int) residual;
            residual -= ticks;
            // Each frame answers the pings received so far, then runs its ticks; the uplink keeps their order.
            List<Integer> sent = new ArrayList<>();
            while (next < pings.size() && pings.get(next)[1] <= now) sent.add(next++);
            // Ticks beyond ten are dropped, though the residual has already lost them.
            for (int tick = 0; tick < Math.min(ticks, 10); tick++) sent.add(-1);
            // Nothing is sent before the client could have seen the join.
            for (int ping : now < down ? List.<Integer>of() : sent) {
                // Arrivals never go backwards, with up to 5 ms of uplink jitter.
                arrival = Math.max(arrival, now + up + random.nextInt(5_000) * 1_000L);
                // Ping ids are 1-based; a pong carries the time its ping was sent.
                int decision = ping < 0 ? cadence.tick(arrival) : cadence.pong(arrival, pings.get(ping)[0], ping + 1);
                // The first decision the policy enforces ends the run with the mismatch text.
                if (ClockPolicy.DEFAULT.enforces(decision)) return cadence.mismatch();
            }
            // Frames 3 to 13 ms apart.
            now += 3 * MS + random.nextInt(10_000) * 1_000L;
        }
        return null;
    }

    @Test
    void acceptsASteadyClientAndRejectsAFastOne() {
        // At 45 ms a client runs about 89 ticks in four seconds instead of 80, which must be
        // caught on every seed.
        for (long seed = 1; seed <= 5; seed++) {
            assertNull(play(50f, seed), "50 ms client, seed " + seed);
            String fast = play(45f, seed);
            assertNotNull(fast, "45 ms client, seed " + seed);
            assertTrue(fast.matches("tick \\d+\\.\\d ms early under the recorded clock assumptions"), fast);
        }
    }
}
