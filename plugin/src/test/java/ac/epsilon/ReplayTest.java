/*
 * Builds a recorded connection in memory and feeds it record by record to a Session, checking that
 * a player standing still is never rejected and that one unexplained rise is rejected by
 * Simulation. recording collects frames as Events stamped in milliseconds through the server and
 * client helpers, whose kind depends on the play flag. It then sorts them by time, encodes each
 * through Frames.frame and turns the times into nanosecond gaps between Tape records after an
 * opening CONNECT. The client runtimes are initialized once for the class from the download
 * server, which is why the manifest property is set before ClientRuntimes loads.
 */
package ac.epsilon;

import static ac.epsilon.Frames.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.session.ClientRuntimes;
import ac.epsilon.session.Session;
import ac.epsilon.session.Tape;

import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.KnownPack;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData.RegistryElement;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerUpdateEnabledFeatures;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChunkBatchAck;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBundle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkBatchEnd;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTags;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offline replay: a connection recorded as Epsilon's capture records it (server frames stamped when
 * sent, client frames when they arrive; Epsilon's own tick bundles and confirm pings among the server's),
 * replayed through a Session. The client is a vanilla 26.1 client: its ticks, movement reports and
 * replies as the vanilla client sends them.
 */
class ReplayTest {

    static {
        System.setProperty("epsilon.runtime-manifest", Mojang.MANIFEST);
    }

    /**
     * Client ticks recorded; the server sends two more pings, so the last client tick at 75 + 50 ×
     * 100 = 5075 ms still falls before the last ping at 50 × 102 = 5100 ms.
     */
    private static final int TICKS = 100;
    /**
     * Foot height on the floor: the column's four stone layers from y -64 end at -64 + 4 = -60.
     */
    private static final double FLOOR = -60.0;

    @BeforeAll
    static void load(@TempDir Path cache) {
        Mojang.start();
        ClientRuntimes.initialize(cache, line -> { });
    }

    @AfterAll
    static void unload() {
        ClientRuntimes.close();
        Mojang.stop();
    }

    /** A frame at its capture time in milliseconds. */
    private record Event(double ms, Tape.Kind kind, PacketWrapper<?> packet) {
    }

    private final List<Event> events = new ArrayList<>();
    /**
     * Set by recording midway, so the helpers stamp frames before it as configuration and after it
     * as play.
     */
    private boolean play;

    private void server(double ms, PacketWrapper<?> packet) {
        events.add(new Event(ms, play ? Tape.Kind.SERVER_PACKET : Tape.Kind.SERVER_CONFIGURATION, packet));
    }

    private void client(double ms, PacketWrapper<?> packet) {
        events.add(new Event(ms, play ? Tape.Kind.CLIENT_PACKET : Tape.Kind.CLIENT_CONFIGURATION, packet));
    }

    /**
     * The recording: configuration, the join bundle, then {@link #TICKS} client ticks standing still after the
     * join teleport, each server tick a bundle with a confirm ping that the client answers. With {@code rise},
     * that client tick reports the player half a block higher.
     */
    private List<Tape.Record> recording(int rise) {
        // Reset, so each recording starts empty and in configuration.
        events.clear();
        play = false;
        // Configuration: the client's brand and settings, the server's features and packs, the pack reply,
        // registries, tags and the end.
        client(0.5, packet(PacketType.Configuration.Client.PLUGIN_MESSAGE, out -> {
            out.writeString("minecraft:brand");
            out.writeString("vanilla");
        }));
        client(0.6, packet(PacketType.Configuration.Client.CLIENT_SETTINGS, out -> {
            out.writeString("en_us");
            out.writeByte(8);
            out.writeVarInt(0);
            out.writeBoolean(true);
            out.writeByte(0x7F);
            out.writeVarInt(1);
            out.writeBoolean(false);
            out.writeBoolean(true);
            out.writeVarInt(0);
        }));
        server(1, new WrapperConfigServerUpdateEnabledFeatures(Set.of(ResourceLocation.minecraft("vanilla"))));
        List<KnownPack> core = List.of(new KnownPack("minecraft", "core", "26.1"));
        server(1.1, new WrapperConfigServerSelectKnownPacks(core));
        client(2, new WrapperConfigClientSelectKnownPacks(core));
        // The overworld spans from min_y -64 with height 384, matching the 24-section columns sent
        // later.
        Map<String, Object> overworld = Map.of("has_skylight", true, "has_ceiling", false, "coordinate_scale", 1.0,
                "min_y", -64, "height", 384, "logical_height", 384, "ambient_light", 0.0f);
        server(3, new WrapperConfigServerRegistryData(ResourceLocation.minecraft("dimension_type"),
                List.of(new RegistryElement(ResourceLocation.minecraft("overworld"), overworld))));
        server(3.1, new WrapperConfigServerRegistryData(ResourceLocation.minecraft("worldgen/biome"),
                List.of(new RegistryElement(ResourceLocation.minecraft("plains"), null))));
        // The swords item tag holding the wooden sword's 26.1 item id.
        server(3.2, new WrapperPlayServerTags(Map.of(ResourceLocation.minecraft("item"),
                List.of(new WrapperPlayServerTags.Tag(ResourceLocation.minecraft("swords"),
                        List.of(ItemTypes.WOODEN_SWORD.getId(ClientVersion.V_26_1)))))));
        server(3.3, packet(PacketType.Configuration.Server.CONFIGURATION_END, out -> { }));
        client(4, packet(PacketType.Configuration.Client.CONFIGURATION_END_ACK, out -> { }));
        // From here on the helpers stamp play frames.
        play = true;

        // The join, in the bundle Epsilon opens for it; the server's tick n starts (confirm ping) at 50n ms
        // and ends (bundle closed and the next opened) 2 ms later.
        server(30, new WrapperPlayServerBundle());
        server(30, new WrapperPlayServerJoinGame(1, false, GameMode.SURVIVAL, null,
                List.of(ResourceLocation.minecraft("overworld")), null, new DimensionTypeRef.IdRef(0), Difficulty.NORMAL,
                "minecraft:overworld", 0L, 20, 2, 2, false, true, false, true, false, null, 0, 63, false));
        // Teleport id 1, answered by the client's TeleportConfirm(1) at 52.3 ms.
        server(30, new WrapperPlayServerPlayerPositionAndLook(0.5, FLOOR, 0.5, 0f, 0f, (byte) 0, 1, false));
        server(30, new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.START_LOADING_CHUNKS, 0f));
        server(30, packet(PacketType.Play.Server.CHUNK_BATCH_START, out -> { }));
        byte[] column = Frames.column(1); // stone
        // A 5 by 5 square of flat stone chunks from -2 to 2 around chunk 0, 0.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                int chunkX = x, chunkZ = z;
                server(30.5, packet(PacketType.Play.Server.CHUNK_DATA, out -> {
                    out.writeInt(chunkX);
                    out.writeInt(chunkZ);
                    out.writeVarInt(0);
                    out.writeByteArray(column);
                    out.writeVarInt(0);
                    for (int i = 0; i < 6; i++) out.writeVarInt(0);
                }));
            }
        }
        // A batch size of 25, the chunk count of the 5 by 5 square.
        server(31, new WrapperPlayServerChunkBatchEnd(25));
        int ticks = TICKS + 2;
        for (int n = 1; n <= ticks; n++) {
            // Ping ids count down from -100: tick n pings -100 - (n - 1), so tick 1 sends -100 and
            // tick 102 sends -201.
            server(50 * n, new WrapperPlayServerPing(-100 - (n - 1)));
            // Two markers 2 ms after the ping: the first closes the tick's bundle, the second
            // opens the next one.
            server(50 * n + 2, new WrapperPlayServerBundle());
            server(50 * n + 2, new WrapperPlayServerBundle());
            // The client handles the closed bundle at once: the join's replies first, then the pong.
            if (n == 1) {
                client(52.3, new WrapperPlayClientTeleportConfirm(1));
                client(52.3, new WrapperPlayClientPlayerFlying(true, true, false, new Location(0.5, FLOOR, 0.5, 0f, 0f)));
                client(52.4, new WrapperPlayClientChunkBatchAck(3.5f));
            }
            // Each ping is answered with its own id 0.5 ms after its bundle closes.
            client(50 * n + 2.5, new WrapperPlayClientPong(-100 - (n - 1)));
        }

        // The client ticks every 50 ms from 25 ms after a server tick: it loads in its first tick, then
        // stands on the floor, reporting its position every 20 ticks.
        for (int k = 1; k <= TICKS; k++) {
            // Client tick k at 75 + 50k ms: k = 1 lands at 125 ms, halfway between the server's
            // pings at 100 and 150 ms.
            double at = 75 + 50 * k;
            if (k == 1) client(at, packet(PacketType.Play.Client.PLAYER_LOADED, out -> { }));
            // The rise replaces that tick's report; rise -1 never matches, so the standing
            // recording has none.
            if (k == rise) {
                client(at, new WrapperPlayClientPlayerFlying(true, false, true, new Location(0.5, FLOOR + 0.5, 0.5, 0f, 0f)));
            } else if (k % 20 == 1) {
                // Full reports at k = 1, 21, 41, 61 and 81, the third flag false only at k = 1.
                client(at, new WrapperPlayClientPlayerFlying(true, false, k > 1, new Location(0.5, FLOOR, 0.5, 0f, 0f)));
            } else if (k == 2) {
                // At k = 2 only the third flag is set, with neither position nor rotation flagged.
                client(at, new WrapperPlayClientPlayerFlying(false, false, true, new Location(0, 0, 0, 0f, 0f)));
            }
            // Every client tick ends with CLIENT_TICK_END, after any movement report for that
            // tick.
            client(at, packet(PacketType.Play.Client.CLIENT_TICK_END, out -> { }));
        }

        // List.sort is stable, so frames with equal times keep the order they were added, such as
        // the join packets at 30 ms.
        events.sort(Comparator.comparingDouble(Event::ms));
        List<Tape.Record> records = new ArrayList<>();
        // The connection opens at time 0 with id -1 and no bytes.
        records.add(Tape.Record.take(0, Tape.Kind.CONNECT, -1, Tape.EMPTY));
        long last = 0;
        for (Event event : events) {
            // Milliseconds to whole nanoseconds: 52.3 ms becomes 52,300,000 ns.
            long nanos = Math.round(event.ms() * 1e6);
            byte[] frame = Frames.frame(event.packet(),
                    event.kind().configuration() ? ConnectionState.CONFIGURATION : ConnectionState.PLAY);
            // Each record holds the gap since the previous frame rather than an absolute time,
            // plus the packet id read back from the frame's leading VarInt.
            records.add(Tape.Record.take(nanos - last, event.kind(), ByteBufHelper.readVarInt(Unpooled.wrappedBuffer(frame)), frame));
            last = nanos;
        }
        return records;
    }

    private static Session session() {
        // A header with a fixed player name and id and client encoding; one Session takes every
        // record in order.
        return new Session(new Tape.Header(775, 775, new UUID(0, 1), "Steve", Tape.Encoding.CLIENT));
    }

    @Test
    void aStandingPlayerReplaysToPlayWithoutRejection() {
        Session session = session();
        List<Tape.Record> records = recording(-1);
        for (int i = 0; i < records.size(); i++) {
            // The rejection is checked after each record, so a failure names the first record that
            // caused it.
            session.consume(records.get(i));
            assertNull(session.rejection(), "record " + i + " " + records.get(i).kind());
        }
        // After the whole tape the session must be in play, with no flags and no fault.
        assertTrue(session.play());
        assertEquals(List.of(), session.flags());
        assertNull(session.fault());
    }

    @Test
    void aPlayerRisingWithoutCauseIsRejectedBySimulation() {
        Session session = session();
        String rejection = null;
        // Keeps the first rejection seen, while later records are still consumed.
        for (Tape.Record record : recording(30)) {
            session.consume(record);
            if (rejection == null) rejection = session.rejection();
        }
        assertNotNull(rejection);
        // The rise at client tick 30, at 75 + 1500 = 1575 ms, must be rejected by the Simulation
        // check.
        assertTrue(rejection.startsWith("Simulation"), rejection);
    }
}
