/*
 * Replays one recorded client connection, one record at a time, and turns each record into state
 * changes that the checks can judge. consume is the single entry point. It advances a session
 * clock by each record's delta and handles connect and disconnect markers. Configuration packets
 * feed Protocol, Items and Registries. Client play packets go through client(), which drives
 * Motion, Protocol, Cadence and the Player simulation. Server play packets are wrapped in Updates
 * and stamped with confirm.sent(). Checks run through checks.recorded() and checks.simulated() and
 * report back via flag and reject. The per-record results (ticked, dropped, rejection,
 * protocolMismatch, flagged) are reset at the start of every consume, while fault keeps the first
 * error for the life of the session.
 */
package ac.epsilon.session;

import ac.epsilon.check.Check;
import ac.epsilon.check.Checks;
import ac.epsilon.check.Flag;
import ac.epsilon.entity.Entities;
import ac.epsilon.inventory.Inventory;
import ac.epsilon.player.AttackInput;
import ac.epsilon.player.Attributes;
import ac.epsilon.player.Input;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.Paddle;
import ac.epsilon.player.Player;
import ac.epsilon.player.State;
import ac.epsilon.player.Updates;
import ac.epsilon.player.VehicleMove;
import ac.epsilon.sim.Mth;
import ac.epsilon.world.World;

import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerCookieRequest;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerResourcePackSend;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerStoreCookie;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerUpdateEnabledFeatures;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAdvancementTab;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChangeGameMode;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSteerBoat;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkBatchEnd;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCookieRequest;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeathCombatEvent;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerExplosion;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerGameRuleValues;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenBook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerResourcePackSend;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerStoreCookie;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAdvancements;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

/**
 * Records must be fed in tape order, because timeNanos is built by adding each record's delta
 * rather than read from an absolute time, and every later step reads that running clock.
 */
public final class Session {
    /**
     * Supplies the clock policy used both to build Cadence and to decide in clockDecision whether
     * a cadence decision is enforced.
     */
    private final Tape.Header header;

    /**
     * Derived once from the header and passed to every packet decode, so the same record bytes are
     * always read with the same client profile.
     */
    private final Profile profile;

    /**
     * Not final because a client CONFIGURATION_ACK replaces it with a fresh Motion, so movement
     * state from before reconfiguration no longer reaches later packets.
     */
    private Motion motion = new Motion();
    /**
     * Its sent() and received() counters stamp every queued server update and every client action
     * handed to Player, and its fault is copied into this session's fault.
     */
    private final Confirm confirm = new Confirm();
    private final Protocol protocol = new Protocol();
    /**
     * Built from the header's clock policy; its tick and pong results are non-zero decisions that
     * clockDecision may turn into a protocol mismatch.
     */
    private final Cadence cadence;
    private final Registries registries = new Registries();
    /**
     * Built from the profile, the shared registries and the item part of the client runtime, so
     * item decoding follows whatever the configuration phase put into the registries.
     */
    private final Items items;
    private final Player player;
    /**
     * Created last, after every other field is assigned, because Checks receives this session and
     * reads its state through the public accessors.
     */
    private final Checks checks;

    /**
     * Every flag raised over the whole session, in order, and never cleared; flagsBefore marks
     * where the current record's flags begin.
     */
    private final List<Flag> flags = new ArrayList<>();
    /**
     * Raw UPDATE_TAGS records buffered during configuration; they are replayed and cleared at
     * CONFIGURATION_END.
     */
    private final List<Tape.Record> configurationTags = new ArrayList<>();
    /**
     * Size of flags when the current record began, so flagged() can slice out only the flags added
     * since; for example, 4 before the record and 6 after gives the last two.
     */
    private int flagsBefore;

    /**
     * Session clock in nanoseconds, starting at zero and increased by each record's deltaNanos; it
     * stamps flags, input windows, pings and pongs.
     */
    private long timeNanos;

    /**
     * Set by a CONNECT record and cleared by a DISCONNECT record; nothing else changes it.
     */
    private boolean open;
    /**
     * Starts true. It is cleared by any configuration record, by CONFIGURATION_START, by TRANSFER
     * or DISCONNECT, and by a DISCONNECT record. It is restored by any later known server play
     * packet, unless left is set.
     */
    private boolean play = true;
    /**
     * Set by a server TRANSFER or DISCONNECT packet and never cleared, so after it play stays
     * false for the rest of the session.
     */
    private boolean left;

    /**
     * True only when the current client record completed a movement tick, as reported by Motion;
     * it stays false for server and configuration records.
     */
    private boolean ticked;
    /**
     * Starts each record from Motion's own verdict, and reject() can also set it; dropped()
     * combines it with the player's undecided verification.
     */
    private boolean dropped;

    /**
     * Toggled by each BUNDLE delimiter, so an even number of delimiters leaves it closed; while
     * open, pings and other sends are marked as bundled arrivals.
     */
    private boolean bundleOpen;
    /**
     * Counts the non-delimiter server packets after the opening delimiter. For example, open,
     * three packets, then close leaves it at 3, because the closing delimiter is not counted, and
     * it keeps that value until the next opening delimiter zeroes it.
     */
    private int bundlePackets;

    /**
     * First session-level error, taken from Confirm or from an unknown dimension type; it is
     * assigned only while still null, so the earliest error is kept.
     */
    private String fault;
    /**
     * Reason the current record is rejected; reject keeps the first reason, while an unknown
     * dimension overwrites it.
     */
    private String rejection;
    /**
     * Reason the current record breaks the expected protocol sequence, from Protocol, Motion or
     * Cadence; each source fills it only while it is still null.
     */
    private String protocolMismatch;

    /**
     * Name of the current world, compared on RESPAWN to tell a dimension change from a respawn in
     * place.
     */
    private String dimensionName;
    /**
     * Height of the current dimension; it stays zero until a join or dimension-changing respawn
     * supplies a known dimension type.
     */
    private int chunkHeight;
    /**
     * Taken from JOIN_GAME or set through viewDistance(int), and reused when a respawn builds its
     * new dimension, since the respawn packet carries none.
     */
    private int viewDistance;

    /**
     * A null header fails at once with a NullPointerException naming "header"; the profile must
     * exist before the client runtime, because the runtime is chosen from profile.client().
     */
    public Session(Tape.Header header) {
        this.header = Objects.requireNonNull(header, "header");
        this.cadence = new Cadence(header.clockPolicy());
        this.profile = Profile.of(header);

        // The runtime's item part goes to Items and its world part to Player, so both share the
        // pieces made for the same client.
        ClientRuntime runtime = ClientRuntimes.create(profile.client());
        this.items = new Items(profile, registries, runtime.items());
        this.player = new Player(profile, header, runtime.world());
        this.checks = new Checks(this);
    }

    /**
     * Package-level entry for inventory handlers; it stamps the action with the current movement
     * frame, the acknowledged-update count and a fresh input window.
     */
    void inventory(Inventory.Action action) {
        player.inventory(action, motion.frame(), confirm.received(), inputWindow());
    }

    /**
     * Same stamping as inventory; the OPEN_HORSE_INVENTORY entity action in facts calls this
     * directly.
     */
    void interact(Interaction.Action action) {
        player.interact(action, motion.frame(), confirm.received(), inputWindow());
    }

    /**
     * Built anew on each call from Confirm's receivedAfter and the current clock, so it reflects
     * the moment the action is handed to Player.
     */
    private AttackInput.Window inputWindow() {
        return new AttackInput.Window(confirm.receivedAfter(), timeNanos);
    }

    Items items() {
        return items;
    }

    /**
     * Zero until a known dimension type has been applied.
     */
    int chunkHeight() {
        return chunkHeight;
    }

    /**
     * Overrides the join value; the new value only matters for the next dimension built on a
     * dimension-changing respawn.
     */
    void viewDistance(int distance) {
        this.viewDistance = distance;
    }

    /**
     * Steps run in a fixed order: per-record reset, clock advance and timeout check, connect and
     * disconnect, the configuration branch, client packets, then bundle, phase, reply bookkeeping
     * and fact handling for server play packets.
     */
    public void consume(Tape.Record record) {
        Objects.requireNonNull(record, "record");
        // Per-record results are reset first, so a verdict or mismatch from the previous record
        // never leaks into this one.
        flagsBefore = flags.size();
        ticked = false;
        dropped = false;
        rejection = null;
        protocolMismatch = null;

        // Opens the player's per-record scope before any packet work; dropped() later asks the
        // player's verification whether something stayed undecided within it.
        player.beginRecord();
        // The clock advances before the timeout check, so a pong that becomes overdue by this
        // record's delta faults on this record, even when it is only a connect or disconnect. For
        // example, deltas of 1 ms and then 2 ms put timeNanos at 3,000,000 after the second
        // record.
        timeNanos += record.deltaNanos();
        confirm.checkTimeout(timeNanos);
        // Copied only while fault is null, so the first Confirm fault is the one that stays.
        if (fault == null && confirm.fault() != null) {
            fault = confirm.fault();
        }

        // Connect and disconnect markers carry no packet, so they return before any decode.
        if (record.kind() == Tape.Kind.CONNECT) {
            open = true;
            return;
        }
        if (record.kind() == Tape.Kind.DISCONNECT) {
            open = false;
            play = false;
            return;
        }

        // The decoded type may be null; unknown server types still pass through the bundle and
        // phase logic below but stop before fact handling.
        PacketTypeCommon type = Packets.type(profile, record);

        // Any configuration record, from either side, takes the session out of play.
        if (record.kind().configuration()) {
            play = false;
            if (record.kind().client()) {
                // Protocol returns a mismatch reason or null for the client's configuration
                // packet; a configuration PONG also acknowledges the matching ping through pong().
                protocolMismatch = protocol.configuration(profile, record, type);
                if (type == PacketType.Configuration.Client.PONG) {
                    pong(Confirm.pongId(profile, record));
                }
                // Client configuration packets only run the recorded checks and then return, so
                // they never reach movement simulation or tick handling.
                checks.recorded();
                return;
            }

            // Each server configuration packet that expects a client reply is noted with Protocol
            // first, so the client's later answer can be checked against it.
            if (type == PacketType.Configuration.Server.KEEP_ALIVE) {
                protocol.keepAliveSent(Packets.read(
                    new WrapperPlayServerKeepAlive(0L),
                    profile,
                    record
                ).getId());
            } else if (type == PacketType.Configuration.Server.PING) {
                // Configuration pings are never bundled, so the bundled flag is false and the
                // arrival is ALONE.
                confirm.onSent(Packets.read(
                    new WrapperPlayServerPing(0),
                    profile,
                    record
                ).getId(), timeNanos, false);
                protocol.pingSent(Arrival.ALONE);
            } else if (type == PacketType.Configuration.Server.RESOURCE_PACK_SEND) {
                WrapperConfigServerResourcePackSend push = Packets.read(
                    new WrapperConfigServerResourcePackSend(
                        new UUID(0, 0), "", "", false, null
                    ),
                    profile,
                    record,
                    registries
                );
                // Hands the pushed pack's id and url to Protocol.
                protocol.resourcePackPushed(push.getPackId(), push.getUrl());
            } else if (type == PacketType.Configuration.Server.COOKIE_REQUEST) {
                // The cookie key is passed as its string form, and the arrival is ALONE because
                // the configuration phase has no bundles.
                protocol.cookieRequested(Packets.read(
                    new WrapperConfigServerCookieRequest(Packets.EMPTY_KEY),
                    profile,
                    record
                ).getKey().toString(), Arrival.ALONE);
            } else if (type == PacketType.Configuration.Server.STORE_COOKIE) {
                WrapperConfigServerStoreCookie store = Packets.read(
                    new WrapperConfigServerStoreCookie(Packets.EMPTY_KEY, Tape.EMPTY),
                    profile,
                    record
                );
                protocol.cookieStored(store.getKey().toString(), store.getPayload());
            } else if (type == PacketType.Configuration.Server.SELECT_KNOWN_PACKS) {
                // Hands the offered known-pack list to Protocol.
                protocol.knownPacksOffered(Packets.read(
                    new WrapperConfigServerSelectKnownPacks(List.of()),
                    profile,
                    record
                ).getKnownPacks());
            } else if (type == PacketType.Configuration.Server.CODE_OF_CONDUCT) {
                protocol.codeOfConductSent();
            } else if (type == PacketType.Configuration.Server.CONFIGURATION_END) {
                protocol.configurationEnded();
            }

            // Items sees every server configuration packet, after the Protocol bookkeeping and
            // before the registry and tag handling below.
            items.configure(type, record);

            if (type == PacketType.Configuration.Server.REGISTRY_DATA) {
                // Registry data is applied as it arrives, so later configuration packets in the
                // same phase decode against the updated registries.
                registries.apply(Packets.read(
                    new WrapperConfigServerRegistryData(
                        new ResourceLocation("minecraft:dimension_type"), List.of()
                    ),
                    profile,
                    record,
                    registries
                ));
            } else if (type == PacketType.Configuration.Server.UPDATE_TAGS) {
                // Tags are held until the end of configuration, when the
                // registries they refer to are complete.
                configurationTags.add(record);
            } else if (type == PacketType.Configuration.Server.UPDATE_ENABLED_FEATURES) {
                var features = Packets.read(
                    new WrapperConfigServerUpdateEnabledFeatures(Set.of()),
                    profile,
                    record,
                    registries
                );
                // Enabled feature identifiers are reduced to strings and handed to the player's
                // world before play begins.
                player.configure(new World.Features(features.getFeatures().stream()
                    .map(Object::toString)
                    .collect(java.util.stream.Collectors.toSet())));
            } else if (type == PacketType.Configuration.Server.CONFIGURATION_END) {
                // Registries are marked configured first, so the buffered tags resolve against
                // complete registries. The tags are then replayed in arrival order, through the
                // same inventory handler that takes the UPDATE_TAGS type.
                registries.configured();
                for (Tape.Record tags : configurationTags) {
                    InventoryPackets.consume(
                        this,
                        PacketType.Configuration.Server.UPDATE_TAGS,
                        tags
                    );
                }
                // Cleared so that a later configuration phase does not replay these tags a second
                // time.
                configurationTags.clear();
            }
            return;
        }

        // Client play records take their own path and never reach the server-side bundle or phase
        // logic below.
        if (record.kind() == Tape.Kind.CLIENT_PACKET) {
            client(type, record);
            return;
        }

        // Bundle handling runs before the phase and fact steps, so every packet inside a bundle
        // sees bundleOpen set.
        if (type == PacketType.Play.Server.BUNDLE) {
            bundleOpen = !bundleOpen;
            if (bundleOpen) {
                bundlePackets = 0;
                // Player's update queue is told where the bundle starts, in terms of Confirm's
                // sent counter at that moment.
                player.updates.beginBundle(confirm.sent());
            } else {
                // The matching end is stamped with the sent counter at the closing delimiter.
                player.updates.endBundle(confirm.sent());
                // Closing a bundle also closes the outer receive batch.
                confirm.bundleClosed(timeNanos);
                protocol.bundleClosed();
            }
        } else if (bundleOpen) {
            bundlePackets++;
        }

        // CONFIGURATION_START leaves play, and Protocol records whether it arrived bundled.
        if (type == PacketType.Play.Server.CONFIGURATION_START) {
            play = false;
            protocol.configurationStarted(arrival());
        } else if (type == PacketType.Play.Server.TRANSFER || type == PacketType.Play.Server.DISCONNECT) {
            // Leaving by transfer or disconnect also sets left, which blocks the return to play
            // below.
            play = false;
            left = true;
        } else if (!play && !left && type != null) {
            // Any other known packet returns to play unless the player has left.
            play = true;
        }

        // A play ping passes bundleOpen to Confirm, and Protocol records the same bundled-or-alone
        // arrival.
        if (type == PacketType.Play.Server.PING) {
            confirm.onSent(Packets.read(
                new WrapperPlayServerPing(0),
                profile,
                record,
                registries
            ).getId(), timeNanos, bundleOpen);
            // Arrival is taken after the delimiter toggle above, so a ping inside a bundle counts
            // as bundled.
            protocol.pingSent(arrival());
        } else if (type == PacketType.Play.Server.KEEP_ALIVE) {
            // Keep-alive ids go only to Protocol and do not touch Confirm's ping tracking.
            protocol.keepAliveSent(Packets.read(
                new WrapperPlayServerKeepAlive(0L),
                profile,
                record,
                registries
            ).getId());
        } else if (type == PacketType.Play.Server.CHUNK_BATCH_END) {
            // Batch size and arrival are handed to Protocol for the client's later batch reply.
            protocol.chunkBatchSent(Packets.read(
                new WrapperPlayServerChunkBatchEnd(0),
                profile,
                record,
                registries
            ).getBatchSize(), arrival());
        } else if (type == PacketType.Play.Server.PLAYER_ROTATION) {
            // Protocol later uses this to recognise the client's rotation reply through
            // rotationReply in client().
            protocol.rotationSent(arrival());
        } else if (type == PacketType.Play.Server.CHAT_MESSAGE) {
            // Only the signed flag of a player chat message is kept.
            protocol.playerChatSent(Packets.read(
                new Chat.PlayerChat(),
                profile,
                record
            ).signed);
        } else if (type == PacketType.Play.Server.JOIN_GAME) {
            // The login is tied to Confirm's sent counter at this point.
            protocol.loginSent(confirm.sent());
        } else if (type == PacketType.Play.Server.GAME_RULE_VALUES) {
            var values = Packets.read(
                new WrapperPlayServerGameRuleValues(
                    PacketType.Play.Server.GAME_RULE_VALUES,
                    Map.of()
                ),
                profile,
                record,
                registries
            ).getValues();
            // Only the game rule names are kept, as strings.
            protocol.gameRuleValuesSent(values.keySet().stream()
                .map(Object::toString)
                .collect(java.util.stream.Collectors.toSet()));
        } else if (type == PacketType.Play.Server.RESOURCE_PACK_SEND) {
            WrapperPlayServerResourcePackSend push = Packets.read(
                new WrapperPlayServerResourcePackSend(new UUID(0, 0), "", "", false, null),
                profile,
                record,
                registries
            );
            protocol.resourcePackPushed(push.getPackId(), push.getUrl());
        } else if (type == PacketType.Play.Server.COOKIE_REQUEST) {
            protocol.cookieRequested(Packets.read(
                new WrapperPlayServerCookieRequest(Packets.EMPTY_KEY),
                profile,
                record
            ).getKey().toString(), arrival());
        } else if (type == PacketType.Play.Server.STORE_COOKIE) {
            WrapperPlayServerStoreCookie store = Packets.read(
                new WrapperPlayServerStoreCookie(Packets.EMPTY_KEY, Tape.EMPTY),
                profile,
                record
            );
            protocol.cookieStored(store.getKey().toString(), store.getPayload());
        } else if (type == PacketType.Play.Server.TAB_COMPLETE) {
            // A tab-complete without a transaction id makes orElseThrow throw
            // NoSuchElementException out of consume; a present id is paired with the current sent
            // counter.
            protocol.suggestionsSent(Packets.read(
                new WrapperPlayServerTabComplete(
                    0, new WrapperPlayServerTabComplete.CommandRange(0, 0), List.of()
                ),
                profile,
                record,
                registries
            ).getTransactionId().orElseThrow(), confirm.sent());
        }
        // Checked again because onSent above may have set a Confirm fault during this record.
        if (fault == null && confirm.fault() != null) {
            fault = confirm.fault();
        }

        // Teleports go through teleportSent only, skipping the beginPacket and endPacket bracket
        // and all four packet handlers.
        if (type == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
            teleportSent(record);
            return;
        }
        // Unknown server types stop here, after bundle, phase and reply bookkeeping.
        if (type == null) {
            return;
        }

        // Every update produced by this packet falls between beginPacket and endPacket; the
        // finally ensures endPacket runs even when a handler throws.
        player.updates.beginPacket(confirm.sent());
        try {
            // Each of the four handlers gets every type and acts only on those it knows, always in
            // this order: facts, inventory, world, entities.
            facts(type, record);
            InventoryPackets.consume(this, type, record);
            WorldPackets.consume(this, type, record);
            EntityPackets.consume(this, type, record);
        } finally {
            player.updates.endPacket(confirm.sent());
        }
    }

    /**
     * Order matters: Motion decides the tick, Protocol checks the sequence, Cadence and pong run,
     * packet handlers update state, recorded checks run, rider or teleport simulation follows, and
     * finally the movement tick runs.
     */
    private void client(PacketTypeCommon type, Tape.Record record) {
        // A rotation reply to a server rotation goes to Motion's handlerReply instead of the
        // normal apply.
        boolean rotationReply = protocol.rotationReply(type);
        ticked = rotationReply ? motion.handlerReply() : motion.apply(profile, record, type);
        // Starts from Motion's verdict; a reject() from the checks later in this method can still
        // set it.
        dropped = motion.dropped();
        // Protocol gets the player's entity id, the acknowledged count and whether Motion holds a
        // teleport for this record.
        protocolMismatch = protocol.accept(
            profile,
            record,
            type,
            player.entityId,
            confirm.received(),
            motion.teleport()
        );
        // Motion's mismatch is used only when Protocol found none, so Protocol's reason takes
        // precedence.
        if (protocolMismatch == null) {
            protocolMismatch = motion.mismatch();
        }
        // Cadence's tick timing is checked only on records that Protocol says ended a client tick.
        if (protocol.tickEnded()) {
            clockDecision(cadence.tick(timeNanos));
        }

        // The pong is applied first; the cadence pong check then runs only when Confirm reports a
        // non-negative answeredAt.
        if (type == PacketType.Play.Client.PONG) {
            pong(Confirm.pongId(profile, record));
            if (confirm.answeredAt() >= 0) {
                clockDecision(cadence.pong(
                    timeNanos,
                    confirm.answeredAt(),
                    confirm.pingsReceived()
                ));
            }
        }

        // A configuration acknowledgement resets Player, Motion, Protocol and Cadence, and skips
        // the packet handlers for this record.
        if (type == PacketType.Play.Client.CONFIGURATION_ACK) {
            player.configuring();
            motion = new Motion();
            protocol.configuring();
            cadence.configuring();
        } else if (type != null) {
            facts(type, record);
            InventoryPackets.consume(this, type, record);
            WorldPackets.consume(this, type, record);
            EntityPackets.consume(this, type, record);
        }

        // Recorded checks run after the handlers, so they see state already updated by this
        // packet.
        checks.recorded();

        // Rider reports, vehicle moves and tick ends each trigger an extra simulated-check pass.
        if (rider(type, record)) {
            checks.simulated();
        }
        // A teleport reply is simulated separately from, and before, any movement tick in the same
        // record.
        if (motion.teleport()) {
            player.movement.teleported(
                motion.frame(),
                confirm.received(),
                inputWindow()
            );
            checks.simulated();
        }

        // Records that did not complete a tick stop here, without advancing Confirm's tick state
        // or the player's movement.
        if (!ticked) {
            return;
        }
        // Confirm is told about the tick before the movement simulation uses confirm.received()
        // for it.
        confirm.onTick();
        player.movement.tick(
            motion.frame(),
            confirm.received(),
            inputWindow()
        );
        checks.simulated();
        // endTick runs only after the simulated checks have seen the tick's result.
        player.endTick();
    }

    /**
     * Returns true whenever it handed movement something to process, which makes client() run the
     * simulated checks once more.
     */
    private boolean rider(PacketTypeCommon type, Tape.Record record) {
        // During a rider report, Protocol has already determined that the packet is a vehicle move
        // or a sprint action.
        if (protocol.riderReport()) {
            // A rider report is either a vehicle move or a sprint action.
            if (type == PacketType.Play.Client.VEHICLE_MOVE) {
                player.movement.vehicleMoved(vehicleMove(record));
            } else {
                // Any rider report that is not a vehicle move is read as an entity action; only
                // START_SPRINTING gives true, and every other action gives false.
                WrapperPlayClientEntityAction action = Packets.read(
                    new WrapperPlayClientEntityAction(
                        0, null, 0
                    ),
                    profile,
                    record,
                    registries
                );
                player.movement.riderSprinted(
                    action.getAction()
                        == WrapperPlayClientEntityAction.Action.START_SPRINTING
                );
            }
            return true;
        }
        // A vehicle move outside a rider report is simulated as a reply, with the frame,
        // acknowledged count and input window.
        if (type == PacketType.Play.Client.VEHICLE_MOVE) {
            player.movement.vehicleReplied(
                vehicleMove(record),
                motion.frame(),
                confirm.received(),
                inputWindow()
            );
            return true;
        }
        // A tick end with no vehicle packet still notifies movement, and still counts as
        // simulated.
        if (protocol.tickEnded()) {
            player.movement.tickEnded();
            return true;
        }
        return false;
    }

    /**
     * Copies the decoded position, rotation and ground flag into the player's VehicleMove.
     */
    private VehicleMove vehicleMove(Tape.Record record) {
        var move = Packets.read(
            new WrapperPlayClientVehicleMove(
                new Vector3d(0, 0, 0), 0, 0, false
            ),
            profile,
            record,
            registries
        );
        Vector3d position = move.getPosition();
        return new VehicleMove(
            position.x,
            position.y,
            position.z,
            move.getYaw(),
            move.getPitch(),
            move.isOnGround()
        );
    }

    /**
     * Confirm is updated first, so player.updates.confirm sees the new received count when it
     * releases the acknowledged updates.
     */
    private void pong(int id) {
        confirm.onPong(id, timeNanos);
        player.updates.confirm(confirm.received(), player.attributes);
        if (fault == null && confirm.fault() != null) {
            fault = confirm.fault();
        }
    }

    /**
     * Depends on bundleOpen at the time of the call, so it must be called after the delimiter
     * toggle in consume.
     */
    private Arrival arrival() {
        return bundleOpen ? Arrival.BUNDLED : Arrival.ALONE;
    }

    /**
     * Zero means Cadence made no decision. A non-zero decision becomes a mismatch only if the
     * header's policy enforces it and no earlier mismatch was set in this record.
     */
    private void clockDecision(int decision) {
        if (decision == 0) {
            return;
        }
        if (header.clockPolicy().enforces(decision) && protocolMismatch == null) {
            protocolMismatch = cadence.mismatch();
        }
    }

    /**
     * Handles both server and client packets, chosen purely by type. Server facts are queued as
     * Updates stamped with confirm.sent(), while client actions go straight to Player with the
     * current frame and acknowledgement state.
     */
    private void facts(PacketTypeCommon type, Tape.Record record) {
        if (type == PacketType.Play.Server.JOIN_GAME) {
            // A join sets the game mode and item factory first, then starts Cadence's join timing
            // at the current clock.
            var join = Packets.join(profile, record, registries);
            player.joined(join.getGameMode(), items.factory());
            cadence.joined(timeNanos);
            // Stored on the player before the initialize callback, which captures its own copy in
            // entityId.
            player.entityId = join.getEntityId();
            int entityId = join.getEntityId();
            player.initialize(state -> {
                state.interaction.entityId = entityId;
                // A repeated join spawns the local player again, so the level
                // is cleared first to keep exactly one.
                state.entities.clearLevel();
                state.entities.local(entityId, state.interaction.uuid);
            });
            // Saved for the respawn comparison and for building later dimensions.
            dimensionName = join.getWorldName();
            viewDistance = join.getViewDistance();
            // A missing dimension type passes null, which makes dimension() record a fault; a
            // known one is applied directly through initialize rather than queued.
            dimension(join.getDimensionType() == null ? null : new World.Dimension(
                dimensionName,
                join.getDimensionType().getName().toString(),
                join.getDimensionType().getMinY(),
                join.getDimensionType().getHeight(),
                viewDistance,
                join.getHashedSeed(),
                join.getSeaLevel(),
                join.isFlat(),
                join.isDebug()
            ), false);
            boolean hardcore = join.isHardcore();
            int simulationDistance = join.getSimulationDistance();
            boolean showDeathScreen = join.isRespawnScreenEnabled();
            // The second initialize sets join-wide world facts, with the difficulty fixed to
            // "normal" at join.
            player.initialize(state -> {
                state.interaction.showDeathScreen = showDeathScreen;
                state.world.hardcore = hardcore;
                state.world.simulationDistance = simulationDistance;
                state.world.difficulty = "normal";
            });
        } else if (type == PacketType.Play.Server.RESPAWN) {
            var respawn = Packets.respawn(profile, record, registries);
            // A respawn without a world name makes orElseThrow throw out of consume.
            String nextDimension = respawn.getWorldName().orElseThrow();
            // Before any join, dimensionName is null, so equals returns false and the first
            // respawn counts as a dimension change.
            boolean dimensionChanged = !nextDimension.equals(dimensionName);
            if (dimensionChanged) {
                // A changed dimension is queued as a world update, so the player sees it at the
                // point the client acknowledges it.
                dimension(respawn.getDimensionType() == null ? null : new World.Dimension(
                    nextDimension,
                    respawn.getDimensionType().getName().toString(),
                    respawn.getDimensionType().getMinY(),
                    respawn.getDimensionType().getHeight(),
                    viewDistance,
                    respawn.getHashedSeed(),
                    respawn.getSeaLevel(),
                    respawn.isWorldFlat(),
                    respawn.isWorldDebug()
                ), true);
            }
            // Updated even when the name is unchanged, which keeps the stored name equal to the
            // latest respawn.
            dimensionName = nextDimension;
            // Bit 0x02 of keptData feeds the second Respawn argument and bit 0x01 the third. For
            // example, a value of 3 sets both and 1 sets only the third.
            player.updates.packet(
                List.of(
                    new Updates.InventoryUpdate(
                        new Inventory.Respawn(
                            respawn.getGameMode(),
                            dimensionChanged
                        )
                    ),
                    new Updates.Respawn(
                        respawn.getGameMode(),
                        (respawn.getKeptData() & 0x02) != 0,
                        (respawn.getKeptData() & 0x01) != 0
                    )
                ),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.UPDATE_ATTRIBUTES) {
            // One attribute snapshot goes both to the player-side update and to the entity
            // tracker.
            var attributes = Packets.read(
                new WrapperPlayServerUpdateAttributes(0, List.of()),
                profile,
                record,
                registries
            );
            var snapshot = Attributes.snapshot(attributes);
            player.updates.packet(
                List.of(new Updates.EntityPacket(
                    attributes.getEntityId(),
                    List.of(new Updates.AttributeUpdate(snapshot)),
                    List.of(new Updates.EntityUpdate(
                        new Entities.AttributeUpdate(
                            attributes.getEntityId(), snapshot
                        )
                    ))
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.ENTITY_VELOCITY) {
            // The velocity is queued both as a player update and as an entity update, each for the
            // same entity id.
            var velocity = Packets.read(
                new WrapperPlayServerEntityVelocity(
                    0, new Vector3d(0, 0, 0)
                ),
                profile,
                record,
                registries
            );
            var movement = velocity.getVelocity();
            player.updates.packet(
                List.of(new Updates.EntityPacket(
                    velocity.getEntityId(),
                    List.of(new Updates.Velocity(
                        movement.x, movement.y, movement.z
                    )),
                    List.of(new Updates.EntityUpdate(
                        new Entities.Velocity(
                            velocity.getEntityId(),
                            EntityPackets.vector(movement)
                        )
                    ))
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.EXPLOSION) {
            var explosion = Packets.read(
                new WrapperPlayServerExplosion(
                    new Vector3d(0, 0, 0), null
                ),
                profile,
                record,
                registries
            );
            // Explosions without knockback queue nothing.
            if (explosion.getKnockback() != null) {
                var movement = explosion.getKnockback();
                player.updates.packet(
                    List.of(new Updates.Knockback(
                        movement.x, movement.y, movement.z
                    )),
                    confirm.sent()
                );
            }
        } else if (
            type == PacketType.Play.Server.PLAYER_ROTATION
                || type == PacketType.Play.Server.FACE_PLAYER
                || type == PacketType.Play.Server.ENTITY_TELEPORT
        ) {
            // All three packet types only mark that the look was written by the server.
            player.updates.packet(
                List.of(new Updates.LookWritten()),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.OPEN_SIGN_EDITOR) {
            var editor = Packets.read(
                new WrapperPlayServerOpenSignEditor(
                    new Vector3i(0, 0, 0), true
                ),
                profile,
                record,
                registries
            );
            var pos = editor.getPosition();
            player.updates.packet(
                List.of(new Updates.SignEditorOpened(
                    pos.x, pos.y, pos.z, editor.isFrontText()
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.OPEN_BOOK) {
            // The hand is forwarded to the inventory as a book-opened event.
            var open = Packets.read(
                new WrapperPlayServerOpenBook(InteractionHand.MAIN_HAND),
                profile,
                record,
                registries
            );
            player.updates.packet(
                List.of(new Updates.InventoryUpdate(
                    new Inventory.BookOpened(open.getHand())
                )),
                confirm.sent()
            );
        } else if (
            type == PacketType.Play.Server.SHOW_DIALOG
                || type == PacketType.Play.Server.CLEAR_DIALOG
                || type == PacketType.Play.Server.RESOURCE_PACK_SEND
        ) {
            // Dialogs and resource pack prompts are treated as covering the screen in HELD mode.
            player.updates.packet(
                List.of(new Updates.InventoryUpdate(
                    new Inventory.ScreenCovered(Inventory.Cover.HELD)
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.UPDATE_ADVANCEMENTS) {
            var packet = Packets.read(
                new WrapperPlayServerUpdateAdvancements(
                    false, List.of(), Set.of(), Map.of(), false
                ),
                profile,
                record,
                registries
            );
            // Only added advancements with no parent and with a display count as roots; removed
            // ids are kept as strings.
            Set<String> roots = new HashSet<>();
            for (var holder : packet.getAddedAdvancements()) {
                var advancement = holder.getAdvancement();
                if (advancement.getParent() == null && advancement.getDisplay() != null) {
                    roots.add(holder.getIdentifier().toString());
                }
            }
            Set<String> removed = packet.getRemovedAdvancements().stream()
                .map(Object::toString)
                .collect(Collectors.toSet());
            player.updates.packet(
                List.of(new Updates.AdvancementTree(
                    packet.isReset(), removed, roots
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.DEATH_COMBAT_EVENT) {
            var death = Packets.read(
                new WrapperPlayServerDeathCombatEvent(
                    0, null, Component.empty()
                ),
                profile,
                record,
                registries
            );
            // The entity packet carries only player-side changes and no entity-tracker updates.
            player.updates.packet(
                List.of(new Updates.EntityPacket(
                    death.getPlayerId(),
                    List.of(
                        new Updates.InteractionUpdate(new Interaction.Respawnable()),
                        new Updates.CombatKill()
                    ),
                    List.of()
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.PLAYER_ABILITIES) {
            // Flying, flight allowed, fly speed, creative and god mode are queued together as one
            // Abilities update.
            var abilities = Packets.read(
                new WrapperPlayServerPlayerAbilities(
                    false, false, false, false, 0, 0
                ),
                profile,
                record,
                registries
            );
            player.updates.packet(
                List.of(new Updates.Abilities(
                    abilities.isFlying(),
                    abilities.isFlightAllowed(),
                    abilities.getFlySpeed(),
                    abilities.isInCreativeMode(),
                    abilities.isInGodMode()
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
            var change = Packets.read(
                new WrapperPlayServerChangeGameState(0, 0),
                profile,
                record,
                registries
            );
            if (change.getReason()
                == WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE) {
                // Adding 0.5 and flooring rounds to the nearest id. For example, 1.0 gives
                // floor(1.5) = 1, and 0.6 gives floor(1.1) = 1.
                GameMode mode = GameMode.getById(Mth.floor(change.getValue() + 0.5F));
                player.updates.packet(
                    List.of(new Updates.GameModeChange(mode)),
                    confirm.sent()
                );
            } else if (change.getReason()
                == WrapperPlayServerChangeGameState.Reason.ENABLE_RESPAWN_SCREEN) {
                // A value of zero means the death screen is shown.
                boolean shown = change.getValue() == 0;
                player.updates.packet(
                    List.of(new Updates.InteractionUpdate(
                        new Interaction.DeathScreen(shown)
                    )),
                    confirm.sent()
                );
            } else if (change.getReason()
                == WrapperPlayServerChangeGameState.Reason.WIN_GAME) {
                // A WIN_GAME state makes the player respawnable and replaces the screen.
                player.updates.packet(
                    List.of(
                        new Updates.InteractionUpdate(new Interaction.Respawnable()),
                        new Updates.InventoryUpdate(
                            new Inventory.ScreenCovered(Inventory.Cover.REPLACED)
                        )
                    ),
                    confirm.sent()
                );
            } else if (change.getReason()
                == WrapperPlayServerChangeGameState.Reason.START_LOADING_CHUNKS) {
                player.updates.packet(
                    List.of(new Updates.ChunksLoading()),
                    confirm.sent()
                );
            } else if (change.getReason()
                == WrapperPlayServerChangeGameState.Reason.DEMO_EVENT
                && change.getValue() == 0) {
                player.updates.packet(
                    List.of(new Updates.InventoryUpdate(
                        new Inventory.ScreenCovered(Inventory.Cover.REPLACED)
                    )),
                    confirm.sent()
                );
            } else {
                // Reasons not matched here produce null and queue nothing.
                World.Update weather = switch (change.getReason()) {
                    case BEGIN_RAINING -> new World.Rain(0F);
                    case END_RAINING -> new World.Rain(1F);
                    case RAIN_LEVEL_CHANGE -> new World.Rain(change.getValue());
                    case THUNDER_LEVEL_CHANGE -> new World.Thunder(change.getValue());
                    default -> null;
                };
                if (weather != null) {
                    player.updates.packet(
                        List.of(new Updates.WorldUpdate(weather)),
                        confirm.sent()
                    );
                }
            }
        } else if (type == PacketType.Play.Server.ENTITY_METADATA) {
            var metadata = Packets.read(
                new WrapperPlayServerEntityMetadata(0, List.of()),
                profile,
                record,
                registries
            );
            // Player-side changes are gathered only for the local player's entity id; metadata for
            // other entities still sends the mount and entity-tracker updates below.
            List<Updates.Change> changes = new ArrayList<>();
            if (metadata.getEntityId() == player.entityId) {
                for (var d : metadata.getEntityMetadata()) {
                    // Each entry needs both its index and its value type to match, so an index
                    // carrying an unexpected type is skipped.
                    if (d.getIndex() == 0 && d.getValue() instanceof Byte flags) {
                        changes.add(new Updates.Flags(flags));
                    } else if (d.getIndex() == 5 && d.getValue() instanceof Boolean noGravity) {
                        changes.add(new Updates.NoGravity(noGravity));
                    } else if (d.getIndex() == 6 && d.getValue() instanceof EntityPose pose) {
                        changes.add(new Updates.Pose(pose));
                    } else if (d.getIndex() == 8 && d.getValue() instanceof Byte flags) {
                        changes.add(new Updates.UsingItem(flags));
                    } else if (
                        d.getIndex() == 14
                            && d.getType() == EntityDataTypes.OPTIONAL_BLOCK_POSITION
                            && d.getValue() instanceof Optional<?> bed
                    ) {
                        changes.add(new Updates.Sleeping(bed.isPresent()));
                    } else if (d.getIndex() == 9 && d.getValue() instanceof Float health) {
                        changes.add(new Updates.InteractionUpdate(
                            new Interaction.EntityHealth(health)
                        ));
                    }
                }
            }
            // Every metadata packet is queued, even when changes is empty.
            player.updates.packet(
                List.of(new Updates.EntityPacket(
                    metadata.getEntityId(),
                    changes,
                    List.of(
                        new Updates.InventoryUpdate(
                            new Inventory.MountData(
                                metadata.getEntityId(), metadata.getEntityMetadata()
                            )
                        ),
                        new Updates.EntityUpdate(
                            EntityPackets.metadata(metadata, profile, record)
                        )
                    )
                )),
                confirm.sent()
            );
        } else if (type == PacketType.Play.Client.PLAYER_LOADED) {
            // A client load report goes to Player with the current frame, acknowledged count and
            // input window.
            player.loaded(
                motion.frame(),
                confirm.received(),
                inputWindow()
            );
        } else if (type == PacketType.Play.Client.PLAYER_INPUT) {
            var input = Packets.read(
                new WrapperPlayClientPlayerInput(
                    false, false, false, false, false, false, false
                ),
                profile,
                record,
                registries
            );
            // Replaces any earlier input change not yet consumed by Player.
            player.inputChange = new Input(
                input.isForward(),
                input.isBackward(),
                input.isLeft(),
                input.isRight(),
                input.isJump(),
                input.isShift(),
                input.isSprint()
            );
        } else if (type == PacketType.Play.Client.ENTITY_ACTION) {
            var action = Packets.read(
                new WrapperPlayClientEntityAction(
                    0, null, 0
                ),
                profile,
                record,
                registries
            );
            // Actions not listed here are ignored.
            switch (action.getAction()) {
                case START_SPRINTING, STOP_SPRINTING -> {
                    boolean sprinting
                        = action.getAction()
                        == WrapperPlayClientEntityAction.Action.START_SPRINTING;
                    // While riding, the sprint command is a rider report
                    // handled by Movement, not an ordinary sprint input.
                    if (!protocol.riderReport()) {
                        player.sprintChanges.add(sprinting);
                    }
                }
                // Glide starts are only counted, while horse jumps keep their jump boost value.
                case START_FLYING_WITH_ELYTRA -> player.glideStarts++;
                case OPEN_HORSE_INVENTORY -> interact(new Interaction.OpenInventory());
                case START_JUMPING_WITH_HORSE -> player.ridingJumps.add(action.getJumpBoost());
                default -> {
                }
            }
        } else if (type == PacketType.Play.Client.UPDATE_SIGN) {
            // The sign's position and face become the editor that the inventory state checks
            // against.
            var update = Packets.read(
                new WrapperPlayClientUpdateSign(
                    new Vector3i(0, 0, 0), new String[4], true
                ),
                profile,
                record,
                registries
            );
            var pos = update.getBlockPosition();
            Inventory.SignEditor editor
                = new Inventory.SignEditor(
                pos.x, pos.y, pos.z, update.isFrontText()
            );
            // Each callback send passes a function that the player evaluates against its state and
            // that returns a refusal reason.
            callbackSend(state -> state.inventory.signUpdate(editor));
        } else if (type == PacketType.Play.Client.CHANGE_GAME_MODE) {
            var change = Packets.read(
                new WrapperPlayClientChangeGameMode(GameMode.SURVIVAL),
                profile,
                record,
                registries
            );
            GameMode requested = change.getGameMode();
            // The local game mode is supplied lazily, read from the entity state when the request
            // is judged.
            callbackSend(state -> state.interaction.gameModeRequest(
                requested,
                () -> state.entities.localMode(state.interaction.uuid)
            ));
        } else if (type == PacketType.Play.Client.ADVANCEMENT_TAB) {
            var packet = Packets.read(
                new WrapperPlayClientAdvancementTab(
                    WrapperPlayClientAdvancementTab.Action.CLOSED_SCREEN, null
                ),
                profile,
                record,
                registries
            );
            boolean opened
                = packet.getAction()
                == WrapperPlayClientAdvancementTab.Action.OPENED_TAB;
            // The tab id is null when absent, which is only passed on when a tab was opened.
            String id = packet.getTabId().orElse(null);
            callbackSend(state -> opened
                ? state.advancements.tabOpened(id)
                : state.advancements.screenClosed());
        } else if (
            type == PacketType.Play.Client.QUERY_BLOCK_NBT
                || type == PacketType.Play.Client.QUERY_ENTITY_NBT
        ) {
            callbackSend(state -> state.interaction.tagQuery());
        } else if (type == PacketType.Play.Client.SET_GAME_RULE) {
            callbackSend(state -> state.interaction.gameRulesChange());
        } else if (type == PacketType.Play.Client.CLIENT_STATUS) {
            var action = Packets.read(
                new WrapperPlayClientClientStatus(
                    WrapperPlayClientClientStatus.Action.REQUEST_STATS
                ),
                profile,
                record,
                registries
            ).getAction();
            // Only respawn and game rule requests are forwarded; other statuses are ignored.
            if (action == WrapperPlayClientClientStatus.Action.PERFORM_RESPAWN) {
                callbackSend(state -> state.interaction.respawnRequest());
            } else if (action == WrapperPlayClientClientStatus.Action.REQUEST_GAMERULE_VALUES) {
                callbackSend(state -> state.interaction.gameRulesRequest());
            }
        } else if (EditPacket.edits(type)) {
            // EditPacket decides which types count as edits and decodes the target and init value
            // that go to Player.
            var edit = Packets.read(
                new EditPacket(type),
                profile,
                record,
                registries
            );
            player.gameMasterEdit(
                edit.target(),
                edit.init(),
                motion.frame(),
                confirm.received(),
                inputWindow()
            );
        } else if (type == PacketType.Play.Client.STEER_BOAT) {
            var paddles = Packets.read(
                new WrapperPlayClientSteerBoat(false, false),
                profile,
                record,
                registries
            );
            // Each steer packet appends one left and right paddle pair.
            player.paddles.add(new Paddle(
                paddles.isLeftPaddleTurning(),
                paddles.isRightPaddleTurning()
            ));
        } else if (type == PacketType.Play.Client.PLAYER_ABILITIES) {
            // Only the flying flag of the client's abilities packet is appended.
            player.abilityChanges.add(
                Packets.read(
                    new WrapperPlayClientPlayerAbilities(false),
                    profile,
                    record,
                    registries
                ).isFlying()
            );
        }
    }

    /**
     * Wraps Player's callbackSend with a fixed reason text and the current frame, acknowledged
     * count and input window.
     */
    private void callbackSend(Function<State, String> refusal) {
        player.callbackSend(
            refusal,
            "callback send between required server updates",
            motion.frame(),
            confirm.received(),
            inputWindow()
        );
    }

    /**
     * A null dimension sets the fault if none is set yet and always overwrites rejection, and it
     * leaves chunkHeight and Cadence unchanged.
     */
    private void dimension(World.Dimension dimension, boolean windowed) {
        if (dimension == null) {
            if (fault == null) {
                fault = "unknown dimension type";
            }
            rejection = "unknown dimension type";
            return;
        }
        chunkHeight = dimension.height();
        // Cadence is told about a new level together with the number of pings sent so far.
        cadence.newLevel(confirm.pingsSent());
        if (windowed) {
            player.updates.packet(
                List.of(new Updates.WorldUpdate(dimension)),
                confirm.sent()
            );
        } else {
            player.initialize(state -> state.world.apply(dimension));
        }
    }

    /**
     * motion.queue registers the teleport with Motion and returns the value carried in the queued
     * Teleport update.
     */
    private void teleportSent(Tape.Record record) {
        var packet = Packets.read(
            new WrapperPlayServerPlayerPositionAndLook(
                0, 0, 0, 0, 0, (byte) 0, 0, false
            ),
            profile,
            record,
            registries
        );
        player.updates.packet(
            List.of(new Updates.Teleport(motion.queue(packet))),
            confirm.sent()
        );
        // Protocol records whether the teleport arrived bundled, for the client's later reply.
        protocol.teleportSent(arrival());
    }

    /**
     * Each flag carries the check's name, the reason and the session clock at the moment it is
     * raised.
     */
    public void flag(Check check, String why) {
        flags.add(new Flag(check.name(), why, timeNanos));
    }

    /**
     * Always flags and marks the record dropped, but keeps only the first rejection reason within
     * a record.
     */
    public void reject(Check check, String why) {
        flag(check, why);
        if (rejection == null) {
            rejection = check.name() + ": " + why;
        }
        dropped = true;
    }

    /**
     * A record is dropped when Motion or a check rejected it, or when the player's verification
     * left something undecided within it.
     */
    public boolean dropped() {
        return dropped || player.verification().undecidedInRecord();
    }

    /**
     * A read-only view backed by the list, so it also shows flags added later.
     */
    public List<Flag> flags() {
        return Collections.unmodifiableList(flags);
    }

    /**
     * A view backed by flags from flagsBefore onward. Under ArrayList's subList contract, it fails
     * with ConcurrentModificationException once another flag is added, so read or copy it before
     * the next flag or consume.
     */
    public List<Flag> flagged() {
        return Collections.unmodifiableList(
            flags.subList(flagsBefore, flags.size())
        );
    }

    public Tape.Header header() { return header; }
    public Profile profile() { return profile; }
    public Motion motion() { return motion; }
    public Confirm confirm() { return confirm; }
    Protocol protocol() { return protocol; }
    public Cadence cadence() { return cadence; }
    /**
     * Null when the current record fits the expected sequence.
     */
    public String protocolMismatch() { return protocolMismatch; }
    public Registries registries() { return registries; }
    public Player player() { return player; }
    public Checks checks() { return checks; }
    public long timeNanos() { return timeNanos; }
    public boolean open() { return open; }
    public boolean play() { return play; }
    public boolean bundleOpen() { return bundleOpen; }
    public int bundlePackets() { return bundlePackets; }
    public boolean ticked() { return ticked; }
    public String fault() { return fault; }
    /**
     * Falls back to Confirm's fault when no check or dimension error rejected the current record.
     */
    public String rejection() {
        return rejection != null ? rejection : confirm.fault();
    }
}
