package ac.epsilon.session;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Maps players to their {@link Session} and routes connection lifecycle events.
 *
 * <p>Records that arrive before a session can be created are <em>staged</em> and replayed into the
 * session the moment it is created. A session is only created once the player's UUID, name and
 * client protocol are known.
 */
public final class Sessions {

    /** Observes every record a session consumes. {@link #packet} fires for a record even when the
     *  session threw while consuming it. */
    public interface Sink {
        void start(Session session, User user);
        void packet(Session session, User user, Tape.Record record);
        void end(Session session, User user);

        default void close() {}   // flush and release resources
    }

    private final Map<User, Session> live = new ConcurrentHashMap<>();
    private final Map<User, Staging> staging = new ConcurrentHashMap<>();
    /** Users whose connection has ended, held weakly. Records still arriving for them are ignored
     *  rather than staged. */
    private final Set<User> ended = Collections.synchronizedSet(
        Collections.newSetFromMap(new WeakHashMap<>()));
    private final Set<User> observed = ConcurrentHashMap.newKeySet();
    private final Set<User> exempt = ConcurrentHashMap.newKeySet();
    private volatile boolean suspended;
    /** Users identified as Bedrock clients connecting through Geyser; removed when they end. */
    private final Set<User> geyser = ConcurrentHashMap.newKeySet();
    private Sink sink;

    public void sink(Sink sink) { this.sink = sink; }

    /** Closes the sink, if one is set. */
    public void close() {
        if (sink != null) sink.close();
    }

    /** Watches {@code user} without enforcing. The session forms and flags normally, but nothing is
     *  kicked or cancelled. */
    public void observe(User user, boolean on) {
        if (on) observed.add(user);
        else observed.remove(user);
    }

    public boolean observed(User user) {
        return observed.contains(user);
    }

    /** Excludes {@code user} from enforcement: its packets are still accepted and recorded, but
     *  verdicts are not acted upon. */
    public void exempt(User user, boolean on) {
        if (on) exempt.add(user);
        else exempt.remove(user);
    }

    public boolean exempted(User user) {
        return exempt.contains(user);
    }

    /** Suspends enforcement plugin-wide without unloading anything. When suspended, packets are still
     *  recorded and sessions still form and flag; verdicts are simply not acted upon. */
    public void suspend(boolean on) {
        suspended = on;
    }

    /** Whether {@code user}'s verdicts are acted upon: not suspended, not {@linkplain #observe
     *  observed}, and not {@linkplain #exempt exempted}. */
    public boolean enforced(User user) {
        return !suspended && !observed(user) && !exempted(user);
    }

    public void recordGeyser(User user) {
        geyser.add(user);
    }

    public boolean throughGeyser(User user) {
        return geyser.contains(user);
    }

    /**
     * Accepts one framed packet for {@code user}.
     *
     * @param clientProtocol the client's protocol version; a negative value keeps the user staged.
     * @return the {@link Session} that consumed the packet, or {@code null} while the player is still
     *   staged or after its connection has ended.
     */
    public Session accept(User user, int clientProtocol, Tape.Record record) {
        // The ended set is checked first so a record arriving after end() is dropped instead of
        // starting a fresh staging entry that nothing would ever clear.
        if (ended.contains(user)) return null;      // draining after its connection ended
        Session session = live.get(user);
        if (session != null) {
            push(session, user, record);
            return session;
        }
        // The record is staged before the header check, so a packet that arrives while the
        // protocol is still unknown is kept and later replayed rather than lost.
        Staging held = staging.computeIfAbsent(user, ignored -> new Staging());
        held.add(record);
        Tape.Header header = header(user, clientProtocol);
        if (header == null) {
            return null;    // stays staged until a header can be built or the user is forgotten
        }
        session = new Session(header);
        // The session is published before staging is removed and the backlog replayed; a record
        // arriving meanwhile goes straight to the session, so it can reach the session ahead of
        // the staged records.
        live.put(user, session);
        staging.remove(user);
        if (sink != null) sink.start(session, user);
        // A synthetic CONNECT opens the session before the staged records are replayed.
        Tape.Record connect = Tape.Record.take(0, Tape.Kind.CONNECT, -1, Tape.EMPTY);
        session.consume(connect);
        recordSink(session, user, connect);
        // Replay goes through push, so each staged record reaches the sink even if the session
        // throws on it; a throw stops the replay of the remaining records.
        held.flush(session, user);
        return session;
    }

    /**
     * Drops {@code user}'s session. Safe to call for a user that was never
     * tracked (a connection that ended before its protocol was known).
     *
     * @return the now-terminated session, or {@code null} if there was none.
     */
    public Session end(User user) {
        staging.remove(user);
        // Marking the user ended before removing the session means a concurrent accept returns
        // null rather than staging into a map that has just been cleared.
        ended.add(user);
        observed.remove(user);
        exempt.remove(user);
        geyser.remove(user);
        Session session = live.remove(user);
        // A user that was only staged, or never seen, gets no DISCONNECT and no sink end call.
        if (session == null) return null;
        Tape.Record disconnect = Tape.Record.take(0, Tape.Kind.DISCONNECT, -1, Tape.EMPTY);
        try {
            session.consume(disconnect);
            recordSink(session, user, disconnect);
        } finally {
            // sink.end runs even when consuming DISCONNECT throws, so a recording started by
            // sink.start is always paired with an end.
            if (sink != null) {
                try {
                    sink.end(session, user);
                } catch (RuntimeException ignored) {
                    // Closing must proceed even if the recording could not be finalized.
                }
            }
        }
        return session;
    }

    /** Discards any records staged for {@code user}. */
    public void forget(User user) {
        staging.remove(user);
    }

    /** Returns the live session for {@code user}, if any. */
    public Session get(User user) {
        return live.get(user);
    }

    /** Visits every live session. */
    public void each(BiConsumer<User, Session> fn) {
        live.forEach(fn);
    }

    /** Feeds one record and mirrors it to the sink, even when the session rejected it. */
    private void push(Session session, User user, Tape.Record record) {
        try {
            // An exception from consume still propagates to the caller after the record has been
            // mirrored.
            session.consume(record);
        } finally {
            // The packet that triggers a verdict would otherwise be missing from the recording.
            recordSink(session, user, record);
        }
    }

    /** Delivers a record without ever disturbing the session that consumed it. */
    private void recordSink(Session session, User user, Tape.Record record) {
        // The sink field is not volatile; it is expected to be set before traffic flows.
        if (sink == null) return;
        try {
            sink.packet(session, user, record);
        } catch (RuntimeException ignored) {
            // A fault while recording must not take the session down with it.
        }
    }

    /**
     * Builds the session header from the player's identity and protocol, or returns {@code null} when
     * the UUID or name is missing or the client protocol is unknown.
     */
    private static Tape.Header header(User user, int client) {
        UUID uuid = user.getUUID();
        String name = user.getName();
        // An empty name counts as missing, so a user keeps staging until PacketEvents reports a
        // real name.
        if (uuid == null || name == null || name.isEmpty()) return null;
        if (client < 0) return null;
        // The server protocol is read at session creation, not per record.
        int server = PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion();
        return new Tape.Header(client, server, uuid, name, Tape.Encoding.CLIENT);
    }

    /** Packets buffered before a player's session exists. */
    private final class Staging {

        /**
         * Not synchronized; add and flush rely on one user's records arriving on a single thread.
         */
        private final List<Tape.Record> records = new ArrayList<>();

        private void add(Tape.Record record) {
            records.add(record);
        }

        /** Replays the backlog in arrival order. */
        private void flush(Session session, User user) {
            for (Tape.Record record : records) push(session, user, record);
        }
    }
}
