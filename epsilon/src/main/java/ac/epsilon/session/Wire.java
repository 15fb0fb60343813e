package ac.epsilon.session;

import ac.epsilon.alert.Staff;
import ac.epsilon.check.Flag;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.UserConnectEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.netty.channel.ChannelHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.login.server.WrapperLoginServerLoginSuccess;
import com.github.retrooper.packetevents.wrapper.login.server.WrapperLoginServerPluginRequest;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBundle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import io.netty.channel.Channel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bridges PacketEvents frame events and Bukkit lifecycle events into the simulation.
 *
 * <p>Client packets are captured per connection and fed into {@link Sessions}. On the send side,
 * each server tick is wrapped in a bundle with a confirm ping, emitted on the {@link User}'s own
 * netty event loop so the stream stays on one thread.
 */
public final class Wire extends PacketListenerAbstract implements Listener {

    /** Most packets a bundle may carry before it is rolled over. */
    private static final int BUNDLE_LIMIT = 2048;

    private final Sessions sessions;
    private final Staff staff;
    private final Logger log;
    private final InventoryHandoff inventory;
    private final FishingReels reels = new FishingReels();
    private final PacketListenerAbstract afterOthers = new PacketListenerAbstract(
        PacketListenerPriority.MONITOR) {
        // Running at MONITOR lets the fishing replacement see the packet after every other
        // listener has had its say.
        @Override public void onPacketSend(PacketSendEvent event) { reeling(event); }
    };
    /** The last time each user's traffic was seen, for record deltas. */
    private final Map<User, Long> lastNanos = new ConcurrentHashMap<>();
    /** Client packet capture for each connected user. */
    private final Map<User, Connection> connections = new ConcurrentHashMap<>();
    /** Users for whom a packet of our own is currently being sent. */
    private final Set<User> emit = ConcurrentHashMap.newKeySet();

    public Wire(Sessions sessions, Staff staff, JavaPlugin plugin) {
        super(PacketListenerPriority.HIGH);
        this.sessions = sessions;
        this.staff = staff;
        this.log = plugin.getLogger();
        this.inventory = new InventoryHandoff(plugin);
    }

    @Override
    public void onUserConnect(UserConnectEvent event) {
        User user = event.getUser();
        // The callback closes over this user, so capture for this channel always reports to the
        // same session.
        connections.put(user, new Connection((Channel) user.getChannel(),
            (protocol, kind, id, bytes) -> packet(user, protocol, kind, id, bytes)));
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.getPacketType() == PacketType.Login.Server.LOGIN_PLUGIN_REQUEST) {
            // Remember the login query's channel for the Geyser check.
            Connection connection = connections.get(event.getUser());
            if (connection != null) {
                connection.loginQuery(new WrapperLoginServerPluginRequest(event).getChannelName());
            }
            return;
        }
        if (event.getPacketType() == PacketType.Login.Server.LOGIN_SUCCESS) {
            // Once login success is sent, either start capturing the client or leave a Geyser
            // client unsimulated.
            UUID profileId = new WrapperLoginServerLoginSuccess(event).getUserProfile().getUUID();
            // The Geyser decision waits until login success has actually been written, so capture
            // starts only after the server has committed to this login.
            event.getTasksAfterSend().add(() -> {
                User user = event.getUser();
                Connection connection = connections.get(user);
                if (connection == null) return;
                if (Geyser.translates(connection, profileId)) {
                    // Removing the connection means packet() is never called for this user, so no
                    // session ever forms for a Geyser client.
                    connections.remove(user);
                    sessions.recordGeyser(user);
                    log.info("not simulating " + user.getName()
                        + ": a Bedrock client through Geyser");
                    return;
                }
                try {
                    connection.start();
                } catch (RuntimeException error) {
                    log.log(Level.WARNING, "could not start client packet capture", error);
                    user.closeConnection();
                }
            });
            return;
        }
        if (event.getConnectionState() != ConnectionState.PLAY) return;
        User user = event.getUser();
        if (user == null) return;
        Session session = sessions.get(user);

        PacketTypeCommon type = event.getPacketType();
        // Bundles we did not write would break the tick framing, so they are cancelled.
        if (!event.isCancelled() && type == PacketType.Play.Server.BUNDLE && !emit.contains(user)) {
            event.setCancelled(true);
            return;
        }
        // Packets we emit ourselves return here, so a bundle marker or ping we send never
        // re-enters the framing logic.
        if (event.isCancelled() || session == null || emit.contains(user)) return;

        // Leaving play ends any inventory handoff; a respawn or join releases what was held back.
        if (leavesPlay(type)) inventory.disconnected(user);
        else if (type == PacketType.Play.Server.RESPAWN || type == PacketType.Play.Server.JOIN_GAME) {
            // Held permission packets go out only once the client has a fresh play world to apply
            // them to.
            for (PacketWrapper<?> permission : inventory.release(user)) emit(user, permission);
        }

        if (inventory.defer(event)) {
            return;
        }

        // Inventory contents go out through the handoff.
        InventoryHandoff.Content contents = inventory.contents(event);
        if (contents != null) {
            inventory(user, session, event, contents);
            return;
        }

        // The bundle must be closed before leaving play, since the bundle marker cannot be sent in
        // the next state.
        if (session.bundleOpen() && leavesPlay(type)) {
            closePlay(user);
        } else if (session.play() && user.getEncoderState() == ConnectionState.PLAY
                && session.bundleOpen() && session.bundlePackets() >= BUNDLE_LIMIT) {
            // A full bundle is rolled over, unless an inventory handoff is in progress, in which
            // case the connection is closed.
            if (inventory.sending(user)) {
                // The packet is cancelled rather than rolled over, since a rollover would split
                // the handoff across bundles.
                event.setCancelled(true);
                user.closeConnection();
                return;
            }
            rollover(user, session);
        } else if (!session.play() && !leavesPlay(type)
                && user.getEncoderState() == ConnectionState.PLAY && !session.bundleOpen()) {
            // Outside play, open a bundle so this packet joins one.
            emit(user, new WrapperPlayServerBundle());
        }
    }

    /**
     * Sends the fishing replacement packets, if any, into the open bundle.
     *
     * @see FishingReels
     */
    private void reeling(PacketSendEvent event) {
        User user = event.getUser();
        if (event.getConnectionState() != ConnectionState.PLAY) return;
        if (user == null || emit.contains(user)) return;
        Session session = sessions.get(user);
        if (session == null) return;

        List<PacketWrapper<?>> replacement = reels.ahead(user, event);
        // Replacements go out only inside an open bundle, so they travel in the same tick as the
        // packet they replace.
        if (replacement.isEmpty() || !session.bundleOpen()
            || user.getEncoderState() != ConnectionState.PLAY) return;
        for (PacketWrapper<?> packet : replacement) emit(user, packet);
    }

    /**
     * The listeners to register: this one at high priority and a monitor-priority one that runs
     * after the others.
     *
     * @see FishingReels
     */
    public PacketListenerCommon[] packetListeners() {
        return new PacketListenerCommon[] {this, afterOthers};
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        reels.caught(event);
    }

    @Override
    public void onUserDisconnect(UserDisconnectEvent event) {
        User user = event.getUser();
        connections.remove(user);
        lastNanos.remove(user);
        emit.remove(user);
        inventory.disconnected(user);
        reels.disconnected(user);
        // end runs before forget, so the ended mark is set before staging is cleared and a late
        // record cannot stage again.
        sessions.end(user);
        sessions.forget(user);
    }

    /**
     * Receives one raw packet body from the connection's capture.
     *
     * @param protocol the client's protocol version.
     *
     * @return {@code true} when the body may be forwarded.
     */
    private boolean packet(User user, int protocol, Tape.Kind kind, int id, byte[] body) {
        // The body array is handed over without copying; the capture must not reuse it after this
        // call.
        Tape.Record record = Tape.Record.take(delta(user), kind, id, body);
        Session session;
        try {
            session = sessions.accept(user, protocol, record);
        } catch (IllegalArgumentException invalidPacket) {
            log.warning("refusing " + user.getName() + ": " + invalidPacket.getMessage());
            user.closeConnection();
            return false;
        } catch (RuntimeException broken) {
            log.log(Level.SEVERE, "consume threw; closing " + user.getName(), broken);
            user.closeConnection();
            return false;
        }
        // Staged or ended: nothing to enforce.
        if (session == null) return true;
        inventory.written(user, session, record);
        // Flags reach staff even when the user is not enforced, since observing and suspension
        // only skip acting on verdicts.
        for (Flag flag : session.flagged()) staff.flagged(session, flag);
        if (!sessions.enforced(user)) return true;
        String rejection = session.rejection();
        if (rejection != null) {
            log.warning("rejecting " + user.getName() + ": " + rejection);
            user.closeConnection();
        }
        // Only client play packets can be held back; configuration and lifecycle records are
        // always forwarded.
        return kind != Tape.Kind.CLIENT_PACKET || (!session.dropped() && rejection == null);
    }

    /**
     * Ends every live session. For an open channel, held packets are released and any open bundle
     * is closed on the channel's event loop, waiting up to two seconds before ending the session
     * directly. Afterwards every connection's capture is closed.
     */
    public void teardown() {
        sessions.each((user, session) -> {
            Object channel = user.getChannel();
            // A closed channel has no event loop left to send through, so the session is ended
            // here directly.
            if (channel == null || !ChannelHelper.isOpen(channel)) {
                inventory.disconnected(user);
                sessions.end(user);
                return;
            }
            CountDownLatch done = new CountDownLatch(1);
            ChannelHelper.runInEventLoop(channel, () -> {
                try {
                    for (PacketWrapper<?> permission : inventory.release(user)) emit(user, permission);
                    if (session.bundleOpen()) closePlay(user);
                    sessions.end(user);
                } finally {
                    inventory.disconnected(user);
                    done.countDown();
                }
            });
            try {
                // On timeout the session is ended from this thread while the event-loop task may
                // still run; end() then finds no live session and returns null.
                if (!done.await(2, TimeUnit.SECONDS)) sessions.end(user);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                sessions.end(user);
            }
        });
        // A connection can still hold a channel here and have no session behind it.
        connections.forEach((user, connection) ->
            ChannelHelper.runInEventLoop(user.getChannel(), connection::close));
        connections.clear();
    }

    /** Opens each player's tick bundle and sends its confirm ping, on the player's event loop. */
    @EventHandler
    public void onTickStart(ServerTickStartEvent event) {
        // Each user's work is queued to its own event loop, so this tick's bundle markers are sent
        // in order with that user's other traffic.
        sessions.each((user, session) -> inLoop(user, () -> startTick(user, session)));
    }

    @EventHandler
    public void onTickEnd(ServerTickEndEvent event) {
        sessions.each((user, session) -> inLoop(user, () -> endTick(user, session)));
    }

    private void startTick(User user, Session session) {
        if (!session.play() || user.getEncoderState() != ConnectionState.PLAY) return;
        if (inventory.sending(user)) return;

        // The confirm ping goes out as the first packet of the tick's bundle.
        if (!session.bundleOpen()) emit(user, new WrapperPlayServerBundle());
        emit(user, new WrapperPlayServerPing(session.confirm().allocate()));
    }

    private void endTick(User user, Session session) {
        if (!session.play() || user.getEncoderState() != ConnectionState.PLAY) return;
        if (inventory.sending(user)) return;
        // If a bundle is open this first marker closes it; the second then opens a new one,
        // leaving a bundle open across the tick boundary.
        if (session.bundleOpen()) emit(user, new WrapperPlayServerBundle());
        emit(user, new WrapperPlayServerBundle());
    }

    /** Closes a full bundle mid-tick, opens a new one and sends a confirm ping. */
    private void rollover(User user, Session session) {
        if (!session.play() || !session.bundleOpen()
            || user.getEncoderState() != ConnectionState.PLAY) return;
        // One marker closes the full bundle and the next opens a fresh one, which starts with a
        // confirm ping.
        emit(user, new WrapperPlayServerBundle());
        emit(user, new WrapperPlayServerBundle());
        emit(user, new WrapperPlayServerPing(session.confirm().allocate()));
    }

    /**
     * Sends an inventory handoff: its prefix packets in a fresh bundle, and, for the last part, a
     * confirm ping and bundle close after the packet has been sent.
     */
    private void inventory(User user, Session session, PacketSendEvent event,
                    InventoryHandoff.Content content) {
        // With no prefix the packet joins the open bundle, so its current size counts; with a
        // prefix a fresh bundle is opened and only the prefix counts.
        int preceding = content.prefix().isEmpty() ? session.bundlePackets() : content.prefix().size();
        // The 2 or 3 reserves room for the handoff packet plus the markers and ping that follow
        // it.
        if (preceding + (content.last() ? 2 : 3) > BUNDLE_LIMIT) {
            log.warning("inventory handoff exceeds the bundle limit for " + user.getName());
            event.setCancelled(true);
            user.closeConnection();
            return;
        }

        if (!content.prefix().isEmpty()) {
            if (session.bundleOpen()) emit(user, new WrapperPlayServerBundle());
            emit(user, new WrapperPlayServerBundle());
            for (PacketWrapper<?> body : content.prefix()) emit(user, body);
        }
        if (content.last()) {
            // The ping and markers must follow the last part on the wire, so they are queued until
            // that packet has actually been sent.
            event.getTasksAfterSend().add(() -> {
                emit(user, new WrapperPlayServerPing(session.confirm().allocate()));
                emit(user, new WrapperPlayServerBundle());
                emit(user, new WrapperPlayServerBundle());
            });
        }
    }

    /**
     * Closes the open server bundle before a play-only transition.
     *
     * <p>The encoder state may already have left PLAY, so it is set to PLAY while the bundle is
     * emitted and then restored.
     */
    private void closePlay(User user) {
        ConnectionState encoder = user.getEncoderState();
        if (encoder != ConnectionState.PLAY) user.setEncoderState(ConnectionState.PLAY);
        try {
            emit(user, new WrapperPlayServerBundle());
        } finally {
            // The saved state is restored even if sending throws, so a failed close never leaves
            // the encoder in PLAY.
            if (user.getEncoderState() != encoder) user.setEncoderState(encoder);
        }
    }

    private static boolean leavesPlay(PacketTypeCommon type) {
        return type == PacketType.Play.Server.DISCONNECT
            || type == PacketType.Play.Server.CONFIGURATION_START
            || type == PacketType.Play.Server.TRANSFER;
    }

    private void emit(User user, PacketWrapper<?> body) {
        // Marking is per user, not per packet; the finally keeps a failed send from leaving the
        // user marked, which would let later server packets skip framing.
        emit.add(user);
        try {
            user.sendPacket(body);
        } finally {
            emit.remove(user);
        }
    }

    private static void inLoop(User user, Runnable work) {
        Object channel = user.getChannel();
        // A user without a channel is skipped for this tick.
        if (channel == null) return;
        ChannelHelper.runInEventLoop(channel, work);
    }

    /**
     * Nanoseconds since the previous frame of this user. A first frame carries zero.
     */
    private long delta(User user) {
        long now = System.nanoTime();
        Long last = lastNanos.put(user, now);
        // Measured when the capture hands a frame over, not when the frame was received.
        return last == null ? 0 : now - last;
    }

}
