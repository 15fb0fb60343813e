/*
 * Feeds Protocol single client frames, encoded as a 26.1 client writes them, and checks its
 * verdict: null for a frame the vanilla client can send, or a short text naming the violation.
 * Server-side calls such as keepAliveSent, pingSent, teleportSent, knownPacksOffered and
 * configurationEnded set up the replies Protocol expects. Each test then plays client frames
 * against that state, in order. Play frames go through accept and configuration frames through
 * configuration, each with the packet type Packets resolves for the shared profile.
 */
package ac.epsilon.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.KnownPack;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import io.netty.buffer.Unpooled;
import java.util.List;
import org.junit.jupiter.api.Test;

class ProtocolTest {

    private static final Profile PROFILE = new Profile(Client.V_26_1, ServerVersion.V_26_1);
    /**
     * JUnit builds a new instance per test by default, so each test starts with a fresh Protocol.
     */
    private final Protocol protocol = new Protocol();

    /** A frame as a 26.1 client's PacketEvents writes it and Connection records it. */
    private static Tape.Record record(Tape.Kind kind, PacketWrapper<?> packet) {
        // Both versions are set before encoding so the wrapper writes the 26.1 layout.
        packet.setClientVersion(ClientVersion.V_26_1);
        packet.setServerVersion(ServerVersion.V_26_1);
        byte[] frame = ByteBufHelper.copyBytes(
                packet.encode(kind.configuration() ? ConnectionState.CONFIGURATION : ConnectionState.PLAY));
        // The id is read back from the front of the encoded frame, and the whole frame, id
        // included, becomes the payload, just as Connection hands it on.
        return Tape.Record.take(0, kind, ByteBufHelper.readVarInt(Unpooled.wrappedBuffer(frame)), frame);
    }

    private String play(PacketWrapper<?> packet) {
        Tape.Record record = record(Tape.Kind.CLIENT_PACKET, packet);
        return protocol.accept(PROFILE, record, Packets.type(PROFILE, record), 1, 0, false);
    }

    private String configuration(PacketWrapper<?> packet) {
        Tape.Record record = record(Tape.Kind.CLIENT_CONFIGURATION, packet);
        return protocol.configuration(PROFILE, record, Packets.type(PROFILE, record));
    }

    private static WrapperPlayClientPlayerFlying move(double x, float pitch) {
        return new WrapperPlayClientPlayerFlying(true, true, true, new Location(x, 64, -2.5, 90, pitch));
    }

    private static final PacketWrapper<?> TICK_END = new PacketWrapper<>(PacketType.Play.Client.CLIENT_TICK_END);

    @Test
    void passesAVanillaTickAndItsReplies() {
        // The challenge 7 and one ping are registered first, so the pong and keep-alive 7 later
        // count as answers.
        protocol.keepAliveSent(7);
        protocol.pingSent(Arrival.ALONE);
        assertNull(play(new WrapperPlayClientPlayerInput(true, false, false, false, false, false, true)));
        assertNull(play(move(1.5, 10)));
        assertNull(play(TICK_END));
        assertTrue(protocol.tickEnded());
        assertNull(play(new WrapperPlayClientPong(3)));
        assertNull(play(new WrapperPlayClientKeepAlive(7)));
    }

    @Test
    void namesWhatTheVanillaClientCannotSend() {
        // Out of the tick's order.
        assertNull(play(move(1.5, 10)));
        // The move already happened this tick, so a held item change after it is out of order; the
        // next tick end starts a fresh tick.
        assertEquals("held item change during the tick's moved", play(new WrapperPlayClientHeldItemChange(1)));
        assertNull(play(TICK_END));
        // Field values the client never writes.
        assertEquals("carried item slot 9", play(new WrapperPlayClientHeldItemChange(9)));
        assertEquals("movement to a non-finite position", play(move(Double.NaN, 10)));
        assertNull(play(TICK_END));
        assertEquals("movement with rotation outside the client's range", play(move(1.5, 90.5f)));
        // No keep-alive was sent in this test, so any keep-alive id lacks its challenge.
        assertEquals("keep-alive 8 without its challenge", play(new WrapperPlayClientKeepAlive(8)));
        assertNull(play(TICK_END));
        // Replies out of the order the server asked.
        protocol.teleportSent(Arrival.ALONE);
        protocol.pingSent(Arrival.ALONE);
        // The teleport was sent first, so its confirmation is owed before the pong.
        assertEquals("ping reply before the reply to an earlier teleport", play(new WrapperPlayClientPong(3)));
        // An id the client's protocol does not have.
        assertEquals("unknown client packet id 3", protocol.accept(PROFILE,
                Tape.Record.take(0, Tape.Kind.CLIENT_PACKET, 3, new byte[] {3}), null, 1, 0, false));
    }

    @Test
    void checksConfigurationRepliesAgainstTheirRequests() {
        KnownPack core = new KnownPack("minecraft", "core", "26.1");
        KnownPack trial = new KnownPack("minecraft", "trial", "26.1");
        KnownPack extra = new KnownPack("extra", "pack", "1");
        // Two identical offers leave two replies expected, each used by one reply in turn.
        protocol.knownPacksOffered(List.of(core, trial, extra));
        protocol.knownPacksOffered(List.of(core, trial, extra));
        // A reply may leave out offered packs, such as trial, but keeps the offer's order, so core
        // then extra matches.
        assertNull(configuration(new WrapperConfigClientSelectKnownPacks(List.of(core, extra))));
        // The reversed order fails against the second offer, which is still used up, so the next
        // reply finds no offer left.
        assertEquals("known packs reply outside the offer",
                configuration(new WrapperConfigClientSelectKnownPacks(List.of(extra, core))));
        assertEquals("known packs reply without an offer",
                configuration(new WrapperConfigClientSelectKnownPacks(List.of())));
        // configurationEnded has not been called yet, so there is nothing to acknowledge.
        assertEquals("configuration end acknowledgement without a configuration end",
                configuration(new PacketWrapper<>(PacketType.Configuration.Client.CONFIGURATION_END_ACK)));
        protocol.configurationEnded();
        assertNull(configuration(new PacketWrapper<>(PacketType.Configuration.Client.CONFIGURATION_END_ACK)));
    }
}
