package ac.epsilon.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A recording of one player's traffic: a {@link Header} followed by an ordered list of
 * {@link Record}s.
 */
public final class Tape {

    /** The shared payload for records that carry no bytes. */
    public static final byte[] EMPTY = new byte[0];

    /** Classifies one captured frame. */
    public enum Kind {
        CONNECT,
        DISCONNECT,
        CLIENT_PACKET,
        SERVER_PACKET,
        CLIENT_CONFIGURATION,
        SERVER_CONFIGURATION;

        /** True for a frame the client sent. CONNECT and DISCONNECT carry no direction and are
         *  reported as false. */
        public boolean client() {
            // CONNECT and DISCONNECT also return false here, so false does not mean the frame came
            // from the server.
            return this == CLIENT_PACKET || this == CLIENT_CONFIGURATION;
        }

        /** True for configuration-phase frames in either direction. */
        public boolean configuration() {
            return this == CLIENT_CONFIGURATION || this == SERVER_CONFIGURATION;
        }
    }

    /** What the {@code payload} bytes decode as. Fixed per tape. */
    public enum Encoding {
        SENDER,
        CLIENT
    }

    /** Everything that identifies a recording, and everything needed to replay it. */
    public record Header(int clientProtocol, int serverProtocol, UUID uuid, String name,
                  Encoding encoding, ClockPolicy clockPolicy) {
        public Header(int clientProtocol, int serverProtocol, UUID uuid, String name) {
            this(clientProtocol, serverProtocol, uuid, name, Encoding.SENDER, ClockPolicy.DEFAULT);
        }
        public Header(int clientProtocol, int serverProtocol, UUID uuid, String name, Encoding encoding) {
            this(clientProtocol, serverProtocol, uuid, name, encoding, ClockPolicy.DEFAULT);
        }
        /**
         * Only the references are checked; protocol numbers are accepted as given, including
         * negatives.
         */
        public Header {
            Objects.requireNonNull(uuid, "uuid");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(encoding, "encoding");
            Objects.requireNonNull(clockPolicy, "clockPolicy");
        }
    }

    /**
     * One captured frame. {@code packetId} is {@code -1} for {@code CONNECT} and {@code DISCONNECT},
     * which carry none, and {@code deltaNanos} is the time since the previous record.
     */
    public record Record(long deltaNanos, Kind kind, int packetId, byte[] payload) {
        public Record {
            // A zero delta is valid and is what the first frame and the synthetic lifecycle
            // records carry.
            if (deltaNanos < 0) throw new IllegalArgumentException("deltaNanos < 0");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(payload, "payload");
        }

        /** Adopts {@code payload} as the record's own without copying it. The caller gives the array
         *  up and must not write to it afterwards. */
        public static Record take(long deltaNanos, Kind kind, int packetId, byte[] payload) {
            return new Record(deltaNanos, kind, packetId, payload);
        }

        /** Owns a private copy of {@code payload}, for callers that cannot give their bytes up. */
        public static Record copy(long deltaNanos, Kind kind, int packetId, byte[] payload) {
            // Unlike take, this throws NullPointerException on a null payload before the
            // constructor's own check.
            return new Record(deltaNanos, kind, packetId, payload.clone());
        }

        /** True when the frame is a real packet rather than a lifecycle boundary. */
        public boolean hasPacket() { return kind != Kind.CONNECT && kind != Kind.DISCONNECT; }
    }

    private final Header header;
    private final List<Record> records = new ArrayList<>();

    public Tape(Header header) {
        this.header = Objects.requireNonNull(header, "header");
    }

    public Header header() {
        return header;
    }

    public void append(Record record) {
        records.add(Objects.requireNonNull(record, "record"));
    }

    /** An unmodifiable view of the records appended so far. */
    public List<Record> records() {
        // A view, not a snapshot: later appends show through it.
        return Collections.unmodifiableList(records);
    }
}
