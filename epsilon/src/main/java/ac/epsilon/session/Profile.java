package ac.epsilon.session;

import com.github.retrooper.packetevents.manager.server.ServerVersion;

import java.util.Objects;

/** The client/server version pair a session runs under. Framing and packet ids key off it. */
public record Profile(Client client, ServerVersion server, Tape.Encoding encoding) {

    /** The oldest server version replayed. */
    static final ServerVersion SERVER_FLOOR = ServerVersion.V_26_1;

    /** A profile whose packet bodies are encoded by their sender. */
    public Profile(Client client, ServerVersion server) {
        this(client, server, Tape.Encoding.SENDER);
    }

    public Profile {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(encoding, "encoding");
    }

    /**
     * The profile a tape declares, accepted only if both endpoints are ones Epsilon can replay:
     * the server at or above the floor, the client at or above the server.
     */
    public static Profile of(Tape.Header header) {
        Objects.requireNonNull(header, "header");
        var client = Client.of(header.clientProtocol());
        if (client == null) throw new IllegalArgumentException(
                "client protocol " + header.clientProtocol() + " is not modelled");
        var server = server(header.serverProtocol());
        // The floor check comes before the ordering check, so a server below the floor is reported
        // as such even when the client is older too.
        if (server.isOlderThan(SERVER_FLOOR)) throw new IllegalArgumentException(
                "server " + server + " is below " + SERVER_FLOOR);
        // Compared by protocol number, so a client must be at least as new as the server.
        if (client.protocol() < server.getProtocolVersion()) throw new IllegalArgumentException(
                "client " + client + " is older than server " + server);
        return new Profile(client, server, header.encoding());
    }

    /** The protocol {@link #client}'s server-to-client packets decode as. */
    public ServerVersion serverPackets() {
        // With CLIENT encoding, server-bound bodies were recorded as the client would decode them,
        // so they use the client's packet version.
        return encoding == Tape.Encoding.CLIENT ? client.packetVersion() : server;
    }

    static ServerVersion server(int protocol) {
        var all = ServerVersion.values();
        // Searches newest first, so when several versions share a protocol number the newest one
        // is returned.
        for (int i = all.length - 1; i >= 0; i--) if (all[i].getProtocolVersion() == protocol) return all[i];
        throw new IllegalArgumentException("unknown server protocol " + protocol);
    }
}
