/*
 * Checks the packets a client sends, in configuration and in play, against a model of one client
 * tick and against what the server has already sent, and returns a mismatch text or null. The
 * methods ending in "Sent" or named like requests record server output in Replies, ChunkBatches,
 * queues and counters, so that later client packets can be matched to it. accept() gives each play
 * packet a Slot, moves the tick's Stage forward in place(), and runs checks for the chat flush,
 * the teleport pairing, the order, the local player, the reply and the field values; first() keeps
 * the earliest failure. configuration() does the same for configuration packets, and a
 * configuration end acknowledgement replaces the PlayListener. All state lives in one mutable
 * instance, so calls must follow the order of the recorded stream.
 */
package ac.epsilon.session;

import com.github.retrooper.packetevents.protocol.chat.LastSeenMessages;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.KnownPack;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientCookieResponse;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientResourcePackStatus;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAdvancementTab;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChatAck;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChatCommand;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChatMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChunkBatchAck;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCookieResponse;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientQueryBlockNBT;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientQueryEntityNBT;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientResourcePackStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSetGameRule;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Protocol {
    /**
     * Declaration order is the order of a tick: place() and pastKeybinds() compare stages with
     * compareTo. Within a tick the stage only grows, and it goes back to BETWEEN only at a client
     * tick end or in configuring().
     */
    enum Stage {
        BETWEEN,
        GUI,
        CARRIED,
        SESSION_KEY,
        DEBUG_PING,
        SUBSCRIPTIONS,
        LOADED,
        CHAT,
        SCREEN,
        KEYBINDS,
        PADDLED,
        FLIGHT_STARTED,
        RIDING_JUMP,
        AI_STEP_END,
        INPUT,
        SPRINT,
        MOVED,
        VEHICLE_MOVED,
        RIDER_SPRINT
    }

    /** Where a packet takes the tick, and the furthest stage it may be read from. */
    private record Slot(Stage after, Stage until, Stage inside) {
        /**
         * The two-argument form reuses after as inside, so the packet sets the same stage whether
         * it opens the tick or arrives partway through it.
         */
        Slot(final Stage after, final Stage until) {
            this(after, until, after);
        }
    }

    /**
     * until is BETWEEN, so the packet is accepted only before any staged packet of the tick. For
     * example, a pong that follows a movement in the same tick finds the stage at MOVED, which is
     * past BETWEEN, and is reported.
     */
    private static final Slot BETWEEN = new Slot(Stage.BETWEEN, Stage.BETWEEN);

    private static final Slot KEYBIND = new Slot(Stage.KEYBINDS, Stage.KEYBINDS);
    /**
     * A steer boat may follow the keybinds but sets PADDLED. A second one in the same tick then
     * finds PADDLED past its KEYBINDS limit and is reported.
     */
    private static final Slot PADDLE = new Slot(Stage.PADDLED, Stage.KEYBINDS);
    private static final Slot START_FLIGHT = new Slot(Stage.FLIGHT_STARTED, Stage.PADDLED);
    private static final Slot RIDING_JUMP = new Slot(Stage.RIDING_JUMP, Stage.PADDLED);
    /**
     * Stopping flight and starting to glide both set AI_STEP_END, but stopping is allowed later in
     * the tick, up to RIDING_JUMP.
     */
    private static final Slot STOP_FLIGHT = new Slot(Stage.AI_STEP_END, Stage.RIDING_JUMP);
    private static final Slot START_GLIDING = new Slot(Stage.AI_STEP_END, Stage.KEYBINDS);
    private static final Slot SPRINT = new Slot(Stage.SPRINT, Stage.INPUT);
    /**
     * A vehicle move must come no later than the player's movement, and a rider's sprint no later
     * than the vehicle move. Together they form the tail of the tick.
     */
    private static final Slot VEHICLE_MOVE = new Slot(Stage.VEHICLE_MOVED, Stage.MOVED);
    private static final Slot RIDER_SPRINT = new Slot(Stage.RIDER_SPRINT, Stage.VEHICLE_MOVED);
    private static final Slot DEBUG_PING = new Slot(Stage.DEBUG_PING, Stage.SESSION_KEY);
    /**
     * At the start of a tick these packets leave the stage at BETWEEN. Partway through a tick they
     * set SCREEN. Either way they are allowed until PADDLED.
     */
    private static final Slot PORTAL_CLOSE = new Slot(Stage.BETWEEN, Stage.PADDLED, Stage.SCREEN);
    /**
     * accept() picks between the two chat acknowledgement slots with
     * profile.client().ticksChatAfterGameMode(). They differ only in the stage they allow and set,
     * GUI or CHAT.
     */
    private static final Slot CHAT_BEFORE_GAME_MODE = new Slot(Stage.BETWEEN, Stage.GUI, Stage.GUI);
    private static final Slot CHAT_AFTER_GAME_MODE = new Slot(Stage.BETWEEN, Stage.CHAT, Stage.CHAT);

    /**
     * Slots for play packets whose slot does not depend on their contents. A type that is absent
     * and not chosen in accept() gets a null slot, and place() reports it as unmodelled.
     */
    private static final Map<PacketTypeCommon, Slot> PLAY = new HashMap<>();
    static {
        // Replies to server requests belong at the tick boundary.
        for (final PacketTypeCommon reply : List.of(
                PacketType.Play.Client.TELEPORT_CONFIRM, PacketType.Play.Client.PONG,
                PacketType.Play.Client.CONFIGURATION_ACK, PacketType.Play.Client.COOKIE_RESPONSE,
                PacketType.Play.Client.CUSTOM_CLICK_ACTION))
            PLAY.put(reply, BETWEEN);
        // These packets also go in the BETWEEN slot, so they are only accepted before any staged
        // packet of the tick.
        for (final PacketTypeCommon input : List.of(
                PacketType.Play.Client.CLICK_WINDOW, PacketType.Play.Client.CLICK_WINDOW_BUTTON,
                PacketType.Play.Client.NAME_ITEM, PacketType.Play.Client.SELECT_TRADE,
                PacketType.Play.Client.SELECT_BUNDLE_ITEM, PacketType.Play.Client.SLOT_STATE_CHANGE,
                PacketType.Play.Client.CRAFT_RECIPE_REQUEST, PacketType.Play.Client.SET_BEACON_EFFECT,
                PacketType.Play.Client.EDIT_BOOK, PacketType.Play.Client.CHAT_MESSAGE,
                PacketType.Play.Client.CHAT_COMMAND, PacketType.Play.Client.CHAT_COMMAND_UNSIGNED,
                PacketType.Play.Client.CHANGE_GAME_MODE, PacketType.Play.Client.QUERY_BLOCK_NBT,
                PacketType.Play.Client.QUERY_ENTITY_NBT, PacketType.Play.Client.UPDATE_COMMAND_BLOCK,
                PacketType.Play.Client.UPDATE_COMMAND_BLOCK_MINECART, PacketType.Play.Client.UPDATE_JIGSAW_BLOCK,
                PacketType.Play.Client.UPDATE_STRUCTURE_BLOCK, PacketType.Play.Client.GENERATE_STRUCTURE,
                PacketType.Play.Client.SET_TEST_BLOCK, PacketType.Play.Client.SET_GAME_RULE))
            PLAY.put(input, BETWEEN);
        PLAY.put(PacketType.Play.Client.PLUGIN_MESSAGE, BETWEEN);
        // An animation leaves a fresh tick at BETWEEN but jumps to KEYBINDS when it arrives
        // mid-tick.
        PLAY.put(PacketType.Play.Client.ANIMATION, new Slot(Stage.BETWEEN, Stage.PADDLED, Stage.KEYBINDS));
        // RIDER_SPRINT is the last stage, so this packet is never late. Its stages are BETWEEN, so
        // it never moves the stage either.
        PLAY.put(PacketType.Play.Client.CLIENT_SETTINGS, new Slot(Stage.BETWEEN, Stage.RIDER_SPRINT));
        PLAY.put(PacketType.Play.Client.TAB_COMPLETE, PORTAL_CLOSE);
        // These three form a chain: each one's until is the stage just before the next one's, so a
        // chat session update, a debug subscription request and a player loaded packet must appear
        // in that order within a tick.
        PLAY.put(PacketType.Play.Client.CHAT_SESSION_UPDATE, new Slot(Stage.SESSION_KEY, Stage.CARRIED));
        PLAY.put(PacketType.Play.Client.DEBUG_SUBSCRIPTION_REQUEST, new Slot(Stage.SUBSCRIPTIONS, Stage.DEBUG_PING));
        PLAY.put(PacketType.Play.Client.PLAYER_LOADED, new Slot(Stage.LOADED, Stage.SUBSCRIPTIONS));
        PLAY.put(PacketType.Play.Client.CLOSE_WINDOW, PORTAL_CLOSE);
        PLAY.put(PacketType.Play.Client.UPDATE_SIGN, PORTAL_CLOSE);
        PLAY.put(PacketType.Play.Client.ADVANCEMENT_TAB, new Slot(Stage.BETWEEN, Stage.KEYBINDS, Stage.KEYBINDS));
        PLAY.put(PacketType.Play.Client.SET_DISPLAYED_RECIPE, new Slot(Stage.BETWEEN, Stage.KEYBINDS));
        PLAY.put(PacketType.Play.Client.SET_RECIPE_BOOK_STATE, new Slot(Stage.BETWEEN, Stage.SCREEN));
        PLAY.put(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, new Slot(Stage.BETWEEN, Stage.KEYBINDS));
        PLAY.put(PacketType.Play.Client.TEST_INSTANCE_BLOCK_ACTION, new Slot(Stage.BETWEEN, Stage.KEYBINDS));
        PLAY.put(PacketType.Play.Client.SPECTATE, KEYBIND);
        PLAY.put(PacketType.Play.Client.SPECTATE_ENTITY, KEYBIND);
        // Starts a fresh tick at CARRIED, but mid-tick it counts as a keybind.
        PLAY.put(PacketType.Play.Client.HELD_ITEM_CHANGE, new Slot(Stage.CARRIED, Stage.KEYBINDS, Stage.KEYBINDS));
        for (final PacketTypeCommon keybind : List.of(
                PacketType.Play.Client.ATTACK, PacketType.Play.Client.INTERACT_ENTITY,
                PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT, PacketType.Play.Client.USE_ITEM,
                PacketType.Play.Client.PICK_ITEM_FROM_BLOCK, PacketType.Play.Client.PICK_ITEM_FROM_ENTITY,
                PacketType.Play.Client.PLAYER_DIGGING))
            PLAY.put(keybind, KEYBIND);
        // Player input is allowed until AI_STEP_END, so it must come before any sprint (SPRINT is
        // after INPUT).
        PLAY.put(PacketType.Play.Client.PLAYER_INPUT, new Slot(Stage.INPUT, Stage.AI_STEP_END));
        // Every movement form sets MOVED and must not follow the rider's sprint stages; a second
        // movement in one tick still passes because MOVED is not past SPRINT.
        for (final PacketTypeCommon movement : List.of(
                PacketType.Play.Client.PLAYER_POSITION, PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION,
                PacketType.Play.Client.PLAYER_ROTATION, PacketType.Play.Client.PLAYER_FLYING))
            PLAY.put(movement, new Slot(Stage.MOVED, Stage.SPRINT));
    }

    /**
     * Maps each reply packet, from either phase, to the request it answers; handled() looks the
     * type up here and settles it in replies.
     */
    private static final Map<PacketTypeCommon, Replies.Request> REPLIES = Map.of(
            PacketType.Play.Client.TELEPORT_CONFIRM, Replies.Request.TELEPORT,
            PacketType.Play.Client.PONG, Replies.Request.PING,
            PacketType.Configuration.Client.PONG, Replies.Request.PING,
            PacketType.Play.Client.COOKIE_RESPONSE, Replies.Request.COOKIE,
            PacketType.Configuration.Client.COOKIE_RESPONSE, Replies.Request.COOKIE,
            PacketType.Play.Client.CONFIGURATION_ACK, Replies.Request.CONFIGURATION_START,
            PacketType.Configuration.Client.CONFIGURATION_END_ACK, Replies.Request.CONFIGURATION_END,
            PacketType.Configuration.Client.SELECT_KNOWN_PACKS, Replies.Request.KNOWN_PACKS);
    /** Packets that may arrive at any point of the tick. */
    private static final Set<PacketTypeCommon> ANYWHERE = Set.of(
            PacketType.Play.Client.KEEP_ALIVE, PacketType.Play.Client.CHUNK_BATCH_ACK,
            PacketType.Play.Client.RESOURCE_PACK_STATUS);
    /**
     * Configuration packet types that configurationValues() accepts; any other type is reported as
     * unmodelled.
     */
    private static final Set<PacketTypeCommon> CONFIGURATION = Set.of(
            PacketType.Configuration.Client.CLIENT_SETTINGS, PacketType.Configuration.Client.PLUGIN_MESSAGE,
            PacketType.Configuration.Client.CONFIGURATION_END_ACK, PacketType.Configuration.Client.KEEP_ALIVE,
            PacketType.Configuration.Client.PONG, PacketType.Configuration.Client.RESOURCE_PACK_STATUS,
            PacketType.Configuration.Client.COOKIE_RESPONSE, PacketType.Configuration.Client.SELECT_KNOWN_PACKS,
            PacketType.Configuration.Client.CUSTOM_CLICK_ACTION, PacketType.Configuration.Client.ACCEPT_CODE_OF_CONDUCT);
    /** Packets that need a local player. */
    private static final Set<PacketTypeCommon> LOCAL_PLAYER = Set.of(
            PacketType.Play.Client.CHAT_SESSION_UPDATE, PacketType.Play.Client.DEBUG_SUBSCRIPTION_REQUEST,
            PacketType.Play.Client.CHAT_MESSAGE, PacketType.Play.Client.CHAT_COMMAND,
            PacketType.Play.Client.CLIENT_SETTINGS, PacketType.Play.Client.TAB_COMPLETE,
            PacketType.Play.Client.CLIENT_STATUS, PacketType.Play.Client.ADVANCEMENT_TAB,
            PacketType.Play.Client.EDIT_BOOK, PacketType.Play.Client.CHANGE_GAME_MODE,
            PacketType.Play.Client.QUERY_BLOCK_NBT, PacketType.Play.Client.QUERY_ENTITY_NBT,
            PacketType.Play.Client.ENTITY_ACTION);

    /**
     * Current position within the client tick, advanced only by place().
     */
    private Stage stage = Stage.BETWEEN;
    /** A teleport confirmation is owed a movement before anything else. */
    private boolean awaitingReply;
    /** Whether the last accepted packet ended a tick. */
    private boolean tickEnded;
    /** Whether the last accepted packet was a vehicle move or a rider's sprint. */
    private boolean riderReport;
    /**
     * Outstanding server requests, each tagged with the chunk batch position at the time it was
     * sent.
     */
    private final Replies replies = new Replies();
    private final ChunkBatches chunkBatches = new ChunkBatches();
    /**
     * Configuration starts not yet acknowledged; decremented by a play configuration
     * acknowledgement and passed as a flag to the chat acknowledgement check.
     */
    private int configurations;
    /**
     * Known pack offers in the order sent; each select known packs reply takes the oldest one.
     */
    private final ArrayDeque<List<KnownPack>> knownPackOffers = new ArrayDeque<>();
    /**
     * Configuration ends not yet acknowledged.
     */
    private int configurationEnds;
    /** Whether a code of conduct awaits its acceptance. */
    private boolean codeOfConduct;
    private final Chat chat = new Chat();
    private final LoginSends loginSends = new LoginSends();
    /** Whether the packet last checked answers a bundled rotation. */
    private boolean rotationReply;
    /**
     * The pong count at the first login sent since configuring(), or -1 when none was sent.
     */
    private int loginPings = -1;
    /**
     * Set once a login has been answered, by a later pong count or by a tick end; it decides
     * whether a debug ping may open a tick at BETWEEN.
     */
    private boolean loginHandled;

    /** Play-phase state, reset when a configuration ends. */
    private PlayListener listener = new PlayListener();
    /** The first accepted debug subscription request, without tick time. */
    private Set<Integer> debugFlags;

    /**
     * Play-phase bookkeeping kept together so that a configuration end can discard all of it at
     * once.
     */
    private static final class PlayListener {
        /**
         * The last client information body, without its packet id, for the repeat check.
         */
        private byte[] clientInformation;
        /**
         * Starting at -1 makes a first request id of 0 count as the next in sequence.
         */
        private int suggestionRequest = -1;
        private int suggestionRequestPongs;
        private final List<SuggestionResponse> suggestionResponses = new ArrayList<>();
        private Set<Integer> debugSubscriptions;
        private int debugSubscriptionPongs;
        /**
         * Pong counts at which logins were sent and not yet used to permit a repeated debug
         * subscription.
         */
        private final List<Integer> logins = new ArrayList<>();
        /**
         * Starting at -1 makes the first expected tag query id 0.
         */
        private int tagQuery = -1;
        private boolean chatSession;
        /**
         * Rule name sets from game rule replies; a game rule change must be covered by one of
         * them.
         */
        private final List<Set<String>> gameRuleReplies = new ArrayList<>();

        /**
         * Command suggestion request ids count up by one, or restart at zero once
         * the previous request was answered.
         *
         * @return null when the request is in sequence
         */
        String suggestionRequest(final int id, final int pongs) {
            // The previous id and its pong count are read before the fields are overwritten,
            // because both tests below use them.
            final int previous = suggestionRequest;
            final int previousPongs = suggestionRequestPongs;
            final boolean next = id == previous + 1;
            // A restart at 0 is in sequence only if a response to the previous id was sent at or
            // after that request's pong count. For example, previous id 3 at pongs 5 and a
            // response (3, 6) let id 0 pass.
            final boolean restarted = id == 0 && suggestionResponses.stream()
                    .anyMatch(response -> response.id() == previous && response.pingsBefore() >= previousPongs);
            suggestionRequest = id;
            suggestionRequestPongs = pongs;
            // Responses sent before the current pong count can no longer justify a restart. In the
            // example, id 0 at pongs 7 drops (3, 6).
            suggestionResponses.removeIf(response -> response.pingsBefore() < pongs);
            return next || restarted ? null : "command suggestion request " + id + " out of sequence";
        }

        /** A request may repeat the remote subscriptions only after a login sent since the last request. */
        String debugSubscriptions(final Set<Integer> requested, final int pongs) {
            // Finds the first login sent at or after the previous request's pong count; -1 means
            // there is none.
            int clear = -1;
            for (int index = 0; index < logins.size() && clear < 0; index++)
                if (logins.get(index) >= debugSubscriptionPongs) clear = index;
            String failure = null;
            // An empty request is only valid when there is a non-empty remote subscription for it
            // to clear.
            if (requested.isEmpty() && (debugSubscriptions == null || debugSubscriptions.isEmpty())) {
                failure = "debug subscription request empty without a remote subscription";
            } else if (!requested.isEmpty() && requested.equals(debugSubscriptions)) {
                if (clear < 0) failure = "debug subscription request repeats the remote subscriptions";
                else logins.remove(clear);
            }
            // The request is recorded even when it failed, so the next request is compared with
            // this one.
            debugSubscriptions = requested;
            debugSubscriptionPongs = pongs;
            // Logins older than this request are dropped, since they can no longer precede a later
            // request.
            logins.removeIf(pingsBefore -> pingsBefore < pongs);
            return failure;
        }
    }

    /**
     * One command suggestions response: its id and the pong count when it was sent.
     */
    private record SuggestionResponse(int id, int pingsBefore) {}

    /**
     * Cookie requests in the order sent; cookieResponse() only answers the head.
     */
    private final ArrayDeque<CookieRequest> cookieRequests = new ArrayDeque<>();
    /**
     * The most recent payload stored for each cookie key.
     */
    private final Map<String, byte[]> storedCookies = new HashMap<>();

    /**
     * The stored value is captured when the request is made, so later stores do not change what
     * the response is compared with.
     */
    private record CookieRequest(String key, byte[] stored) {}

    /**
     * For each pack id, how many pushes carried a URL that is not http or https; each invalid URL
     * status consumes one.
     */
    private final Map<UUID, Integer> invalidPacks = new HashMap<>();

    /** Debug subscription registry ids. */
    private static final int TICK_TIME = 0, BEES = 1, GOAL_SELECTORS = 4, BEE_HIVES = 7, GAME_EVENT_LISTENERS = 13, GAME_EVENTS = 15, SUBSCRIPTION_COUNT = 16;

    /**
     * A keep alive is recorded as a challenge at the current chunk batch position, not as a tagged
     * request.
     */
    void keepAliveSent(final long id) {
        replies.challenged(id, chunkBatches.position());
    }

    void teleportSent(final Arrival arrival) {
        requested(Replies.Request.TELEPORT, arrival);
    }

    void pingSent(final Arrival arrival) {
        requested(Replies.Request.PING, arrival);
    }

    void chunkBatchSent(final int batchSize, final Arrival arrival) {
        chunkBatches.ended(batchSize, arrival);
    }

    /**
     * Both trackers are told, since each keeps its own view of bundles.
     */
    void bundleClosed() {
        chunkBatches.bundleClosed();
        replies.bundleClosed();
    }

    /**
     * The counter is raised before the request is registered, so a later acknowledgement finds
     * both.
     */
    void configurationStarted(final Arrival arrival) {
        configurations++;
        requested(Replies.Request.CONFIGURATION_START, arrival);
    }

    /**
     * A copy is queued, so later changes to the caller's list do not affect the check; known pack
     * requests are always registered as ALONE.
     */
    void knownPacksOffered(final List<KnownPack> offer) {
        knownPackOffers.add(List.copyOf(offer));
        requested(Replies.Request.KNOWN_PACKS, Arrival.ALONE);
    }

    void codeOfConductSent() {
        codeOfConduct = true;
    }

    void configurationEnded() {
        configurationEnds++;
        // Like known packs, this request is registered as ALONE whatever the server's grouping.
        requested(Replies.Request.CONFIGURATION_END, Arrival.ALONE);
    }

    /**
     * Every request is tagged with the current chunk batch position.
     */
    private void requested(final Replies.Request request, final Arrival arrival) {
        replies.requested(request, arrival, chunkBatches.position());
    }

    void playerChatSent(final boolean signed) {
        chat.playerChatSent(signed);
    }

    /**
     * Goes into the current listener, so a configuration end discards it.
     */
    void suggestionsSent(final int id, final int pingsBefore) {
        listener.suggestionResponses.add(new SuggestionResponse(id, pingsBefore));
    }

    /**
     * Every login is queued for the debug subscription check, but loginPings keeps only the first
     * one until configuring() resets it.
     */
    void loginSent(final int pingsBefore) {
        listener.logins.add(pingsBefore);
        if (loginPings < 0) loginPings = pingsBefore;
    }

    /**
     * A later store for the same key replaces the earlier payload.
     */
    void cookieStored(final String key, final byte[] payload) {
        storedCookies.put(key, payload);
    }

    void cookieRequested(final String key, final Arrival arrival) {
        // Captures what is stored now, which may be null when nothing was stored.
        cookieRequests.add(new CookieRequest(key, storedCookies.get(key)));
        requested(Replies.Request.COOKIE, arrival);
    }

    void rotationSent(final Arrival arrival) {
        // Only a bundled rotation inside a bundle that replies marks as requested expects an
        // answer; others are ignored.
        if (arrival == Arrival.BUNDLED && replies.bundleRequested())
            requested(Replies.Request.ROTATION, arrival);
    }

    /**
     * @return whether this packet answers a bundled rotation
     */
    boolean rotationReply(final PacketTypeCommon type) {
        // Only a rotation at the tick boundary, with no teleport reply pending and a rotation
        // request due, counts. The result is kept for the next accept(), which reads and clears
        // it, so this must be called before accept() for the same packet.
        rotationReply = type == PacketType.Play.Client.PLAYER_ROTATION
                && stage == Stage.BETWEEN && !awaitingReply && replies.due(Replies.Request.ROTATION);
        return rotationReply;
    }

    void gameRuleValuesSent(final Set<String> rules) {
        // A copy is kept, so later changes to the caller's set do not affect the check.
        listener.gameRuleReplies.add(Set.copyOf(rules));
    }

    void resourcePackPushed(final UUID id, final String url) {
        // Only invalid URLs are counted; valid pushes leave no trace.
        if (!packUrl(url)) invalidPacks.merge(id, 1, Integer::sum);
    }

    /**
     * A malformed URL or any protocol other than http and https counts as invalid.
     */
    private static boolean packUrl(final String url) {
        try {
            final String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (final MalformedURLException e) {
            return false;
        }
    }

    private String invalidPackUrl(final UUID id) {
        // Each invalid URL status uses up one invalid push, and the entry is removed at its last
        // one. For example, two pushes allow exactly two statuses.
        final Integer pushes = invalidPacks.get(id);
        if (pushes == null) return "invalid pack URL status without an invalid push";
        if (pushes == 1) invalidPacks.remove(id);
        else invalidPacks.put(id, pushes - 1);
        return null;
    }

    /**
     * Resets the tick and login state; the pending counters, reply tracking and listener are left
     * as they are.
     */
    void configuring() {
        chunkBatches.configuring();
        loginPings = -1;
        loginHandled = false;
        stage = Stage.BETWEEN;
        awaitingReply = false;
        chat.configuring();
    }

    public boolean tickEnded() {
        return tickEnded;
    }

    /**
     * True once the stage is past KEYBINDS, e.g. PADDLED or any later stage.
     */
    public boolean pastKeybinds() {
        return stage.compareTo(Stage.KEYBINDS) > 0;
    }

    /**
     * Checks a packet the client sends during configuration.
     *
     * @return null when the exchange follows the real game's order
     */
    String configuration(final Profile profile, final Tape.Record record, final PacketTypeCommon type) {
        if (type == null) return "unknown client packet id " + record.packetId();
        // All three checks run before first() picks one, so each keeps its side effects (for
        // example, a consumed reply) even when an earlier one fails. The order of priority is
        // login, reply, values.
        final String login = loginSends.configurationRecord(profile, record, type);
        final String handled = handled(type);
        return first(login, handled, configurationValues(profile, record, type));
    }

    private String configurationValues(final Profile profile, final Tape.Record record, final PacketTypeCommon type) {
        // Keep alives are matched against replies' challenges together with the chunk batch state.
        if (type == PacketType.Configuration.Client.KEEP_ALIVE) {
            final long id = Packets.read(
                    new WrapperConfigClientKeepAlive(0), profile, record).getId();
            return replies.keepAlive(id, chunkBatches);
        }
        if (type == PacketType.Configuration.Client.CLIENT_SETTINGS) {
            // A repeat reported by loginSends takes priority over the field checks.
            final String repeated = loginSends.information();
            if (repeated != null) return repeated;
            return clientInformation(profile, record);
        }
        if (type == PacketType.Configuration.Client.RESOURCE_PACK_STATUS) {
            // Only an invalid URL status is checked; every other result passes.
            final WrapperConfigClientResourcePackStatus status = Packets.read(new WrapperConfigClientResourcePackStatus(
                    new UUID(0, 0), WrapperConfigClientResourcePackStatus.Result.ACCEPTED), profile, record);
            return status.getResult() == WrapperConfigClientResourcePackStatus.Result.INVALID_URL
                    ? invalidPackUrl(status.getPackId()) : null;
        }
        if (type == PacketType.Configuration.Client.COOKIE_RESPONSE) {
            final WrapperConfigClientCookieResponse response = Packets.read(
                    new WrapperConfigClientCookieResponse(Packets.EMPTY_KEY, null), profile, record);
            return cookieResponse(response.getKey().toString(), response.getPayload());
        }
        if (type == PacketType.Configuration.Client.SELECT_KNOWN_PACKS) {
            // The offer is taken before the reply is read, so each reply uses up one offer whether
            // it passes or fails.
            final List<KnownPack> offer = knownPackOffers.poll();
            if (offer == null) return "known packs reply without an offer";
            final List<KnownPack> selected = Packets.read(
                    new WrapperConfigClientSelectKnownPacks(List.of()), profile, record).getKnownPacks();
            return inOrder(selected, offer) ? null : "known packs reply outside the offer";
        }
        if (type == PacketType.Configuration.Client.ACCEPT_CODE_OF_CONDUCT) {
            final boolean shown = codeOfConduct;
            // Cleared either way, so a second acceptance of the same code fails.
            codeOfConduct = false;
            return shown ? null : "code of conduct acceptance without the code";
        }
        if (type == PacketType.Configuration.Client.CONFIGURATION_END_ACK) {
            // These resets run before the count check, so even an unrequested acknowledgement
            // starts a new play listener. A valid acknowledgement falls through to the final line,
            // where CONFIGURATION contains it.
            loginSends.configurationEnded();
            codeOfConduct = false;
            listener = new PlayListener();
            if (configurationEnds == 0) return "configuration end acknowledgement without a configuration end";
            configurationEnds--;
        }
        return CONFIGURATION.contains(type) ? null : "unmodelled packet " + name(type);
    }

    /**
     * The selection must be a subsequence of the offer in the same order, each offered pack used
     * at most once. With offer [a, b, c], [a, c] passes; [c, a] fails because no index is left
     * after c; [a, a] fails too.
     */
    private static boolean inOrder(final List<KnownPack> selected, final List<KnownPack> offer) {
        int index = 0;
        for (final KnownPack pack : selected) {
            while (index < offer.size() && !offer.get(index).equals(pack)) index++;
            // The post-increment steps past the matched pack, so a pack cannot be matched twice.
            if (index++ >= offer.size()) return false;
        }
        return true;
    }

    private static String clientInformation(final Profile profile, final Tape.Record record) {
        final Information information = Packets.read(new Information(), profile, record);
        // The view distance must be from 2 to 32, inclusive.
        if (information.viewDistance < 2 || information.viewDistance > 32)
            return "client information view distance " + information.viewDistance;
        // Only the low seven skin part bits may be set; 0x80 or above fails.
        if ((information.modelParts & ~0x7F) != 0)
            return "client information skin parts " + information.modelParts;
        // The three options are enumerations of fixed size, given as zero-based indices.
        if (information.chatVisibility < 0 || information.chatVisibility > 2
                || information.mainHand < 0 || information.mainHand > 1
                || information.particles < 0 || information.particles > 2)
            return "client information with an option outside its values";
        return information.booleanBytesValid ? null : "client information with a byte outside a boolean";
    }

    /**
     * Reads only the client information fields that clientInformation() checks, and whether each
     * boolean byte is 0 or 1.
     */
    private static final class Information extends PacketWrapper<Information> {
        int viewDistance, chatVisibility, modelParts, mainHand, particles;
        boolean booleanBytesValid = true;

        Information() {
            super(PacketType.Play.Client.CLIENT_SETTINGS);
        }

        @Override
        public void read() {
            // The leading string is read only to reach the fields after it.
            readString();
            // readByte is signed, so a byte above 127 gives a negative distance and fails the
            // range check.
            viewDistance = readByte();
            chatVisibility = readVarInt();
            // Masking with 0xFE leaves zero only for 0 and 1.
            booleanBytesValid = (readByte() & 0xFE) == 0;
            modelParts = readUnsignedByte();
            mainHand = readVarInt();
            booleanBytesValid &= (readByte() & 0xFE) == 0;
            booleanBytesValid &= (readByte() & 0xFE) == 0;
            particles = readVarInt();
        }
    }

    /**
     * @param entityId the local player's entity, or a negative number before it exists
     * @param teleportReply whether this movement is the reply to a teleport
     * @return null when the acceptance followed the game, else what broke it
     */
    String accept(final Profile profile, final Tape.Record record, final PacketTypeCommon type, final int entityId,
                  final int pongs, final boolean teleportReply) {
        // The rotation reply flag is taken and cleared first, so it applies only to this packet.
        // The two public flags are reset so that they describe only this packet.
        final boolean handlerRotation = rotationReply;
        rotationReply = false;
        tickEnded = false;
        riderReport = false;
        loginSends.played();
        // Unknown types fail before any state below changes.
        if (type == null) return "unknown client packet id " + record.packetId();

        // These packets return before the stage or the teleport pairing is touched, so they
        // neither move the tick nor count as the teleport's next packet.
        if (ANYWHERE.contains(type)) {
            if (type == PacketType.Play.Client.KEEP_ALIVE) {
                final long id = Packets.read(new WrapperPlayClientKeepAlive(0),
                        profile, record).getId();
                return replies.keepAlive(id, chunkBatches);
            }
            if (type == PacketType.Play.Client.CHUNK_BATCH_ACK)
                return chunkBatches.acknowledged(Packets.read(new WrapperPlayClientChunkBatchAck(0), profile, record)
                        .getDesiredChunksPerTick());
            final WrapperPlayClientResourcePackStatus status = Packets.read(new WrapperPlayClientResourcePackStatus(
                    new UUID(0, 0), WrapperPlayClientResourcePackStatus.Result.ACCEPTED), profile, record);
            return status.getResult() == WrapperPlayClientResourcePackStatus.Result.INVALID_URL
                    ? invalidPackUrl(status.getPackId()) : null;
        }

        // Computed first, so it takes priority over every other failure in the returns below.
        String afterChatFlush = chat.flushed() && !followsChatFlush(profile, record, type)
                ? name(type) + " after the configuration's chat flush" : null;
        /* A teleport confirmation must be followed directly by its position reply. */
        String teleportPairing = null;
        // The packet after a teleport confirmation must be a position and rotation movement. It is
        // returned here without placement or reply handling. Any other packet is only noted and
        // checked as usual.
        if (awaitingReply) {
            awaitingReply = false;
            if (type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION) {
                final String values = movement(profile, record, type);
                final String differs = teleportReply ? null : "teleport reply differs from handleMovePlayer";
                return first(values, differs, afterChatFlush);
            }
            teleportPairing = "teleport confirmation without its position reply";
        }
        // A login counts as handled once a later pong count has been reached.
        if (loginPings >= 0 && pongs > loginPings) loginHandled = true;

        // A tick end closes the tick, so the next packet is placed from BETWEEN.
        if (type == PacketType.Play.Client.CLIENT_TICK_END) {
            stage = Stage.BETWEEN;
            tickEnded = true;
            if (loginPings >= 0) loginHandled = true;
            return first(afterChatFlush, teleportPairing);
        }
        // The confirmation is still placed and settled as a teleport reply below; the flag only
        // binds the next packet.
        if (type == PacketType.Play.Client.TELEPORT_CONFIRM) awaitingReply = true;

        final Slot slot;
        final String values;
        if (type == PacketType.Play.Client.ENTITY_ACTION) {
            final WrapperPlayClientEntityAction action = Packets.read(
                    new WrapperPlayClientEntityAction(0, null, 0), profile, record);
            // Actions not listed get a null slot, which place() reports as unmodelled.
            slot = switch (action.getAction()) {
                case OPEN_HORSE_INVENTORY -> KEYBIND;
                case START_FLYING_WITH_ELYTRA -> START_GLIDING;
                case START_JUMPING_WITH_HORSE -> RIDING_JUMP;
                /* A sprint after the movement is the rider's. */
                case START_SPRINTING, STOP_SPRINTING -> stage.compareTo(Stage.MOVED) < 0 ? SPRINT : RIDER_SPRINT;
                case LEAVE_BED -> BETWEEN;
                default -> null;
            };
            values = playerCommand(action, entityId);
        } else if (type == PacketType.Play.Client.VEHICLE_MOVE) {
            // A vehicle move at the start of a tick stays at BETWEEN; partway through a tick it
            // sets VEHICLE_MOVED.
            slot = stage == Stage.BETWEEN ? BETWEEN : VEHICLE_MOVE;
            values = vehicleMove(profile, record);
        } else if (type == PacketType.Play.Client.STEER_BOAT) {
            slot = PADDLE;
            values = booleans(record, "paddle states");
        } else if (type == PacketType.Play.Client.PLAYER_ABILITIES) {
            final int flags = flags(record);
            // Bit 0x02 chooses starting over stopping. With no flags byte, flags is -1, which
            // selects START_FLIGHT, and bits() reports the missing byte.
            slot = (flags & 0x02) != 0 ? START_FLIGHT : STOP_FLIGHT;
            values = bits(flags, 0x02, "player abilities");
        } else if (type == PacketType.Play.Client.CLIENT_STATUS) {
            final var action = Packets.read(new WrapperPlayClientClientStatus(
                    WrapperPlayClientClientStatus.Action.REQUEST_STATS), profile, record).getAction();
            // Only a respawn request may arrive mid-tick, as in the portal and close slot; other
            // statuses belong at the boundary.
            slot = action == WrapperPlayClientClientStatus.Action.PERFORM_RESPAWN ? PORTAL_CLOSE : BETWEEN;
            values = null;
        } else if (type == PacketType.Play.Client.DEBUG_PING) {
            // Before the login is handled, a debug ping may open a tick and leave it at BETWEEN;
            // otherwise it sets DEBUG_PING and must not follow SESSION_KEY.
            slot = stage == Stage.BETWEEN && !loginHandled ? BETWEEN : DEBUG_PING;
            values = values(profile, record, type, pongs);
        } else if (type == PacketType.Play.Client.CHAT_ACK) {
            slot = profile.client().ticksChatAfterGameMode() ? CHAT_AFTER_GAME_MODE : CHAT_BEFORE_GAME_MODE;
            values = values(profile, record, type, pongs);
        } else if (handlerRotation) {
            slot = BETWEEN;
            final String flags = movementFlags(record) == 0 ? null
                    : "rotation reply differs from handleRotatePlayer";
            values = first(movement(profile, record, type), flags);
        } else if (type == PacketType.Play.Client.PLAYER_DIGGING) {
            final WrapperPlayClientPlayerDigging digging = Packets.read(
                    new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING,
                            new Vector3i(0, 0, 0), BlockFace.DOWN, 0), profile, record);
            slot = KEYBIND;
            values = digging(digging);
        } else {
            slot = PLAY.get(type);
            values = values(profile, record, type, pongs);
        }

        // place() runs even when other checks fail, so the stage moves forward for every modelled
        // packet.
        final String order = place(type, slot);
        riderReport = slot == VEHICLE_MOVE || slot == RIDER_SPRINT;
        String localPlayer = null;
        if (entityId < 0 && LOCAL_PLAYER.contains(type)) localPlayer = name(type) + " without a local player";
        // A rotation reply settles the ROTATION request; any other packet settles whatever REPLIES
        // maps its type to.
        final String handled = handlerRotation
                ? replies.answered(Replies.Request.ROTATION, chunkBatches) : handled(type);
        return first(afterChatFlush, teleportPairing, order, localPlayer, handled, values);
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    private static String first(final String... mismatches) {
        for (final String mismatch : mismatches) if (mismatch != null) return mismatch;
        return null;
    }

    private static String playerCommand(final WrapperPlayClientEntityAction action, final int entityId) {
        // The command must name the local player's entity.
        if (action.getEntityId() != entityId) return "player command for entity " + action.getEntityId();
        if (action.getAction() == WrapperPlayClientEntityAction.Action.START_JUMPING_WITH_HORSE) {
            // A riding jump's charge must be from 0 to 100, inclusive; every other command must
            // carry 0.
            final int data = action.getJumpBoost();
            return data >= 0 && data <= 100 ? null : "riding jump charge " + data;
        }
        final int data = action.getJumpBoost();
        return data == 0 ? null : "player command with jump scale " + data;
    }

    /** Whether the last accepted packet was a vehicle move or a rider's sprint. */
    public boolean riderReport() {
        return riderReport;
    }

    /** @return null inside the tick's pattern, else why the packet broke it */
    private String place(final PacketTypeCommon type, final Slot slot) {
        // A null slot leaves the stage unchanged.
        if (slot == null) return "unmodelled packet " + name(type);
        // A packet is late when the stage has passed its until. For example, at MOVED a player's
        // sprint (until INPUT) is reported as "... during the tick's moved".
        final String order = stage.compareTo(slot.until()) > 0
                ? name(type) + " during the tick's " + name(stage) : null;
        // The new stage is never lower than the current one. In that example SPRINT is below
        // MOVED, so the stage stays at MOVED.
        final Stage after = stage == Stage.BETWEEN ? slot.after() : slot.inside();
        if (after.compareTo(stage) > 0) stage = after;
        return order;
    }

    /**
     * Types without a branch here pass. Some branches only update state and then fall through to
     * that final null.
     */
    private String values(final Profile profile, final Tape.Record record,
                          final PacketTypeCommon type, final int pongs) {
        if (WrapperPlayClientPlayerFlying.isFlying(type)) return movement(profile, record, type);
        // Player input may use only its low seven bits.
        if (type == PacketType.Play.Client.PLAYER_INPUT)
            return bits(flags(record), 0x7F, "player input");
        if (type == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            final int slot = Packets.read(new WrapperPlayClientHeldItemChange(0), profile, record).getSlot();
            // The carried slot must be from 0 to 8, one of nine.
            return slot >= 0 && slot < 9 ? null : "carried item slot " + slot;
        }
        if (type == PacketType.Play.Client.CONFIGURATION_ACK) {
            // After the decrement the acknowledgement falls through and passes.
            if (configurations == 0) return "configuration acknowledgement without a configuration start";
            configurations--;
        }
        if (type == PacketType.Play.Client.CHAT_ACK) {
            final int offset = Packets.read(new WrapperPlayClientChatAck(0), profile, record).getOffset();
            // The chat check is told whether a configuration start is still unacknowledged.
            return chat.acknowledged(offset, configurations > 0);
        }
        if (type == PacketType.Play.Client.PLUGIN_MESSAGE) return loginSends.playPayload();
        // Marks that a chat session was sent, which the chat message and command checks take into
        // account.
        if (type == PacketType.Play.Client.CHAT_SESSION_UPDATE) listener.chatSession = true;
        if (type == PacketType.Play.Client.CLIENT_SETTINGS) {
            final byte[] payload = record.payload();
            // The body after the varint packet id is compared, so two packets with equal settings
            // count as a repeat.
            final byte[] information = java.util.Arrays.copyOfRange(payload, afterId(payload), payload.length);
            final boolean repeated = java.util.Arrays.equals(information, listener.clientInformation);
            // Stored before the result is known, so the next packet is compared with this one even
            // when this one fails.
            listener.clientInformation = information;
            if (repeated) return "client information repeats the last one sent";
            return clientInformation(profile, record);
        }
        if (type == PacketType.Play.Client.TAB_COMPLETE) {
            final int id = Packets.read(new WrapperPlayClientTabComplete(0, "", null), profile, record)
                    .getTransactionId().orElseThrow();
            return listener.suggestionRequest(id, pongs);
        }
        if (type == PacketType.Play.Client.SET_GAME_RULE) {
            final List<WrapperPlayClientSetGameRule.Entry> entries = Packets.read(
                    new WrapperPlayClientSetGameRule(List.of()), profile, record).getEntries();
            final java.util.Set<String> rules = new java.util.HashSet<>();
            for (final WrapperPlayClientSetGameRule.Entry entry : entries)
                rules.add(entry.getGameRule().toString());
            // Entries are collected as rule names, so duplicates count once; all of them must be
            // in one single reply set.
            if (rules.isEmpty()) return "game rule change without a changed rule";
            final boolean listed = listener.gameRuleReplies.stream().anyMatch(reply -> reply.containsAll(rules));
            return listed ? null : "game rule change for rules no reply listed";
        }
        if (type == PacketType.Play.Client.COOKIE_RESPONSE) {
            final WrapperPlayClientCookieResponse response = Packets.read(
                    new WrapperPlayClientCookieResponse(Packets.EMPTY_KEY, null), profile, record);
            return cookieResponse(response.getKey().toString(), response.getPayload());
        }
        if (type == PacketType.Play.Client.QUERY_BLOCK_NBT || type == PacketType.Play.Client.QUERY_ENTITY_NBT) {
            final int id = type == PacketType.Play.Client.QUERY_BLOCK_NBT
                    ? Packets.read(new WrapperPlayClientQueryBlockNBT(0, new Vector3i(0, 0, 0)), profile, record).getTransactionId()
                    : Packets.read(new WrapperPlayClientQueryEntityNBT(0, 0), profile, record).getTransactionId();
            /* Tag query ids count up from zero. */
            listener.tagQuery++;
            return id == listener.tagQuery ? null : "tag query " + id + " out of sequence";
        }
        if (type == PacketType.Play.Client.DEBUG_SUBSCRIPTION_REQUEST) {
            final Set<Integer> requested = Packets.read(new SubscriptionIds(), profile, record).ids;
            // Both checks run, so the listener records the request even when the flag check fails.
            final String flags = debugFlags(requested);
            final String remote = listener.debugSubscriptions(requested, pongs);
            // Only the first request with no failure fixes the flag set; later requests are
            // compared with it.
            if (flags == null && remote == null && debugFlags == null)
                debugFlags = withoutTickTime(requested);
            return first(flags, remote);
        }
        if (type == PacketType.Play.Client.CHAT_MESSAGE) {
            final WrapperPlayClientChatMessage message = Packets.read(
                    new WrapperPlayClientChatMessage("", null, (LastSeenMessages.Update) null), profile, record);
            return chat.message(message, listener.chatSession);
        }
        if (type == PacketType.Play.Client.CHAT_COMMAND) {
            final WrapperPlayClientChatCommand command = Packets.read(
                    new WrapperPlayClientChatCommand("", null, List.of(), (LastSeenMessages.Update) null),
                    profile, record);
            return chat.signedCommand(command, listener.chatSession);
        }
        return null;
    }

    private static boolean followsChatFlush(final Profile profile, final Tape.Record record,
                                            final PacketTypeCommon type) {
        // After the flush, only a closing advancement screen, a configuration acknowledgement or a
        // sign update may come.
        if (type == PacketType.Play.Client.ADVANCEMENT_TAB)
            return Packets.read(new WrapperPlayClientAdvancementTab(
                    WrapperPlayClientAdvancementTab.Action.OPENED_TAB, null), profile, record)
                    .getAction() == WrapperPlayClientAdvancementTab.Action.CLOSED_SCREEN;
        return type == PacketType.Play.Client.CONFIGURATION_ACK || type == PacketType.Play.Client.UPDATE_SIGN;
    }

    /** A cookie is answered only when the server asked, and from what was stored. */
    private String cookieResponse(final String key, final byte[] payload) {
        final CookieRequest request = cookieRequests.peek();
        // Responses must follow request order. A key that differs from the head leaves the queue
        // unchanged.
        if (request == null || !request.key().equals(key)) return "cookie response without its request";
        cookieRequests.poll();
        // The payload is compared only when something was stored at request time.
        return request.stored() == null || java.util.Arrays.equals(request.stored(), payload)
                ? null : "cookie response differs from the stored cookie";
    }

    private String debugFlags(final Set<Integer> requested) {
        // Ids must be inside the registry, 0 to 15 inclusive.
        for (final int id : requested) if (id < 0 || id >= SUBSCRIPTION_COUNT) return "debug subscription " + id + " outside the registry";
        /* Linked subscriptions must be requested together. */
        final boolean namesSplit = requested.contains(BEES) != requested.contains(BEE_HIVES)
                || requested.contains(BEES) && !requested.contains(GOAL_SELECTORS)
                || requested.contains(GAME_EVENTS) != requested.contains(GAME_EVENT_LISTENERS);
        if (namesSplit) return "debug subscription request splits a debug flag";
        // Before any flag set is recorded, no change can be detected.
        if (debugFlags == null) return null;
        // Tick time is ignored, so {0, 13, 15} matches a recorded {13, 15}.
        return withoutTickTime(requested).equals(debugFlags) ? null
                : "debug subscription request changes the debug flags";
    }

    /**
     * Returns a new set, leaving the request's own set unchanged.
     */
    private static Set<Integer> withoutTickTime(final Set<Integer> requested) {
        final Set<Integer> flags = new HashSet<>(requested);
        flags.remove(TICK_TIME);
        return flags;
    }

    /** Reads the requested subscription ids. */
    private static final class SubscriptionIds extends PacketWrapper<SubscriptionIds> {
        private final Set<Integer> ids = new HashSet<>();

        SubscriptionIds() {
            super(PacketType.Play.Client.DEBUG_SUBSCRIPTION_REQUEST);
        }

        @Override
        public void read() {
            // A varint count followed by that many varint ids; duplicate ids collapse in the set.
            for (int count = readVarInt(); count > 0; count--) ids.add(readVarInt());
        }
    }

    private static String movement(final Profile profile, final Tape.Record record,
                                   final PacketTypeCommon type) {
        // The wrapper is told which fields this movement form carries; the bare flying form
        // carries neither position nor rotation.
        final WrapperPlayClientPlayerFlying flying = Packets.read(
                new WrapperPlayClientPlayerFlying(type == PacketType.Play.Client.PLAYER_POSITION
                        || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION,
                        type == PacketType.Play.Client.PLAYER_ROTATION
                                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION,
                        false, new com.github.retrooper.packetevents.protocol.world.Location(0, 0, 0, 0, 0)),
                profile, record);
        final com.github.retrooper.packetevents.protocol.world.Location location = flying.getLocation();
        // Only the fields the packet carries are checked: any NaN or infinite coordinate fails.
        if (flying.hasPositionChanged() && (!java.lang.Double.isFinite(location.getX()) || !java.lang.Double.isFinite(location.getY()) || !java.lang.Double.isFinite(location.getZ())))
            return "movement to a non-finite position";
        // The negated comparisons also reject NaN pitch, which fails every comparison.
        if (flying.hasRotationChanged() && (!java.lang.Float.isFinite(location.getYaw()) || !(location.getPitch() >= -90) || !(location.getPitch() <= 90)))
            return "movement with rotation outside the client's range";
        final int flags = movementFlags(record);
        // Only the two low flag bits may be set.
        return (flags & ~3) == 0 ? null : "movement flags " + flags + " outside the client's bits";
    }

    /** The movement flags are the payload's last byte. */
    private static int movementFlags(final Tape.Record record) {
        final byte[] payload = record.payload();
        // Masked to read the byte as unsigned, from 0 to 255.
        return payload[payload.length - 1] & 0xFF;
    }

    private static String vehicleMove(final Profile profile, final Tape.Record record) {
        final WrapperPlayClientVehicleMove move = Packets.read(
                new WrapperPlayClientVehicleMove(new com.github.retrooper.packetevents.util.Vector3d(0, 0, 0), 0, 0, false),
                profile, record);
        final com.github.retrooper.packetevents.util.Vector3d position = move.getPosition();
        // Any NaN or infinite coordinate or angle fails.
        if (!java.lang.Double.isFinite(position.x) || !java.lang.Double.isFinite(position.y) || !java.lang.Double.isFinite(position.z) || !java.lang.Float.isFinite(move.getYaw()) || !java.lang.Float.isFinite(move.getPitch()))
            return "vehicle move with a non-finite position or rotation";
        final byte[] payload = record.payload();
        // The last byte must be 0 or 1.
        return (payload[payload.length - 1] & 0xFE) == 0 ? null : "vehicle move ground byte outside a boolean";
    }

    private static String booleans(final Tape.Record record, final String what) {
        final byte[] payload = record.payload();
        // Every byte after the packet id must be 0 or 1.
        for (int index = afterId(payload); index < payload.length; index++)
            if ((payload[index] & 0xFE) != 0) return what + " with a byte outside a boolean";
        return null;
    }

    private static int flags(final Tape.Record record) {
        final byte[] payload = record.payload();
        final int index = afterId(payload);
        // Returns the first byte after the packet id as unsigned, or -1 when the payload has
        // nothing after the id.
        return index < payload.length ? payload[index] & 0xFF : -1;
    }

    private static String bits(final int flags, final int used, final String what) {
        // A -1 from flags() means there was no flags byte.
        if (flags < 0) return what + " without its flags";
        return (flags & ~used) == 0 ? null : what + " flags " + flags + " outside the client's bits";
    }

    /**
     * Skips the varint packet id: each byte with the high bit set continues it. For [0x8A, 0x01,
     * 0x05] the result is 2; an empty payload gives 0.
     */
    private static int afterId(final byte[] payload) {
        int index = 0;
        while (index < payload.length && (payload[index++] & 0x80) != 0) ;
        return index;
    }

    /**
     * Starts and finishes pass, an abort carries no prediction sequence, and the
     * other actions carry no block target.
     *
     * @return null when the packet's fields fit its action
     */
    private static String digging(final WrapperPlayClientPlayerDigging digging) {
        return switch (digging.getAction()) {
            case START_DIGGING, FINISHED_DIGGING -> null;
            case CANCELLED_DIGGING -> digging.getSequence() == 0
                    ? null : "abort destroy with a prediction sequence";
            default -> {
                // Actions other than starting, finishing and aborting must carry the all-zero
                // target: position (0, 0, 0), face down and sequence 0.
                final Vector3i position = digging.getBlockPosition();
                final boolean zero = position.x == 0 && position.y == 0 && position.z == 0
                        && digging.getBlockFace() == BlockFace.DOWN && digging.getSequence() == 0;
                yield zero ? null : name(digging.getAction()) + " with a block target";
            }
        };
    }

    /** Checks a reply against its outstanding request. */
    private String handled(final PacketTypeCommon type) {
        // Types that answer no request pass without touching replies.
        final Replies.Request request = REPLIES.get(type);
        if (request == null) return null;
        return replies.answered(request, chunkBatches);
    }

    static String name(final PacketTypeCommon type) {
        // Lowercases the name and turns underscores into spaces for mismatch texts.
        return type.getName().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String name(final Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
