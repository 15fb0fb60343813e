/*
 * Tracks one player's set of candidate client states and checks each client report against them.
 * Reports that arrive between ticks are handled in one of two ways. Callbacks, most inventory
 * actions, and menu and vehicle replies are resolved at once. Other actions are queued in actions
 * until tickReceipt replays them in order, on top of the receipt taken when the first one arrived.
 * Each check goes through receive, which advances states over the server update batches the client
 * may have seen, then narrows them with observe or updateObserved. Failures set the mismatch
 * strings and register pending searches with verification; endTick clears per-tick input,
 * configuring resets everything and joined rebuilds the states.
 */
package ac.epsilon.player;

import ac.epsilon.inventory.Inventory;
import ac.epsilon.inventory.Item;
import ac.epsilon.inventory.Menu;
import ac.epsilon.session.Client;
import ac.epsilon.session.ClockPolicy;
import ac.epsilon.session.Motion;
import ac.epsilon.session.Profile;
import ac.epsilon.session.Tape;
import ac.epsilon.sim.Body;
import ac.epsilon.world.World;
import ac.epsilon.world.WorldRules;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Player {
    /**
     * Tells StateDomain how to copy, compare and deduplicate candidate states; unique passes the
     * list through the same Candidates collection that betweenHandlers uses to drop repeats.
     */
    private static final StateDomain.Ownership<State> OWNERSHIP = new StateDomain.Ownership<>() {
        @Override
        public State copy(State part) {
            return part.copy();
        }

        @Override
        public boolean same(State left, State right) {
            return left.equals(right);
        }

        @Override
        public List<State> unique(List<State> parts) {
            Candidates unique = new Candidates();
            unique.addAll(parts);
            return unique.states();
        }
    };

    /**
     * Candidate client states, empty until joined fills them. configuringStates keeps the last
     * non-empty set while the client reconfigures, so joined can carry each state's spectator GUI
     * across.
     */
    StateDomain<State> states = StateDomain.empty(OWNERSHIP);
    private StateDomain<State> configuringStates;
    /**
     * -1 means no entity is known yet; joined builds a fresh initial state only while it is -1,
     * and configuring resets it.
     */
    public int entityId = -1;
    public final Movement movement;
    /**
     * Per-tick inputs (input change, sprint and ability toggles, glide starts, paddles, riding
     * jumps) that endTick and configuring clear.
     */
    public Input inputChange;
    public final List<Boolean> sprintChanges = new ArrayList<>();
    public Attributes attributes;
    public final List<Boolean> abilityChanges = new ArrayList<>();
    public int glideStarts;
    public final List<Paddle> paddles = new ArrayList<>();
    public final List<Integer> ridingJumps = new ArrayList<>();
    /**
     * Server updates sent to the client, grouped into numbered batches; receive and replies
     * advance states over them, and retire drops the ones every state has consumed.
     */
    public Updates updates = new Updates();
    /**
     * Collect configuration-phase inventory and world changes, so a state created by joined starts
     * from them.
     */
    private Inventory initialInventory = new Inventory();
    private final World initialWorld = new World();
    private final Profile profile;
    private final Tape.Header identity;
    private final WorldRules worldRules;
    /**
     * Last failure reasons, null when the latest check matched. beginRecord clears
     * inventoryMismatch and interactionMismatch; tickReceipt clears tickInventoryMismatch and
     * interactionMismatch.
     */
    private String inventoryMismatch;
    private String tickInventoryMismatch;
    private String interactionMismatch;
    private final Verification verification = new Verification();
    /**
     * Queued world and inventory actions, replayed in arrival order by tickReceipt. actionReceipt
     * and actionReceiptSearch hold the result of the receipt taken when the first of them was
     * queued.
     */
    private final List<LocalAction> actions = new ArrayList<>();
    private boolean actionReceipt;
    private StateDomain.Pending actionReceiptSearch;
    /**
     * Swings reported this tick, in arrival order. Action records store swings.size() at queue
     * time, so tickReceipt can place each action among the swings.
     */
    private final List<Interaction.Swing> swings = new ArrayList<>();

    private sealed interface LocalAction {
    }

    /**
     * swingsBefore is the number of swings reported before the action arrived; time is its arrival
     * window.
     */
    private record WorldAction(
            Interaction.Action action,
            int swingsBefore,
            AttackInput.Window time
    ) implements LocalAction {
    }

    /**
     * swings is the swing count before the action arrived. pongs and time are the values current
     * at arrival, so later checks use them rather than the values at tick end.
     */
    private record InventoryAction(
            Inventory.Action action,
            int swings,
            int pongs,
            AttackInput.Window time
    ) implements LocalAction {
    }

    /**
     * Attributes are built from the client profile; movement receives this player and is reset
     * again by configuring.
     */
    public Player(Profile profile, Tape.Header identity, WorldRules worldRules) {
        this.profile = profile;
        this.identity = identity;
        this.worldRules = worldRules;
        this.attributes = new Attributes(profile.client());
        this.movement = new Movement(profile, this);
    }

    public void initialize(Consumer<State> update) {
        // Applies update to every current state in place.
        states = states.map(update);
    }

    public String inventoryMismatch() {
        return inventoryMismatch;
    }

    public String tickInventoryMismatch() {
        return tickInventoryMismatch;
    }

    public String interactionMismatch() {
        return interactionMismatch;
    }

    public Verification verification() {
        return verification;
    }

    public WorldRules worldRules() {
        return worldRules;
    }

    /**
     * Called when the client re-enters configuration. States are set aside only when non-empty, so
     * a second call before joined keeps the earlier set instead of replacing it with an empty one.
     */
    public void configuring() {
        if (!states.isEmpty()) configuringStates = states;
        states = StateDomain.empty(OWNERSHIP);
        entityId = -1;
        inputChange = null;
        sprintChanges.clear();
        abilityChanges.clear();
        glideStarts = 0;
        paddles.clear();
        ridingJumps.clear();
        attributes = new Attributes(profile.client());
        updates = new Updates();
        inventoryMismatch = null;
        tickInventoryMismatch = null;
        interactionMismatch = null;
        actions.clear();
        actionReceiptSearch = null;
        swings.clear();
        movement.recreated();
    }

    public void configure(Inventory.Update update) {
        // Only the first result is kept for the template inventory, while each live state may
        // branch into one state per result it accepts.
        initialInventory = initialInventory.updated(update).getFirst();
        states = states.flatMap(state -> state.inventory.received(update).stream()
                .map(state::withInventory)
                .toList());
    }

    public void configure(World.Features features) {
        // Features go to the template world and to every live state's world.
        initialWorld.apply(features);
        states = states.map(state -> state.world.apply(features));
    }

    /**
     * A fresh state is built only while entityId is still -1; otherwise the existing states are
     * only reset below. With saved configuring states, each one yields a copy of the fresh state
     * that keeps its spectator GUI, so the number of candidates is preserved. Without them, a
     * single state starts with the initial spectator GUI.
     */
    public void joined(GameMode gameMode, Item.Factory items) {
        if (entityId == -1) {
            State initial = new State();
            initial.body.initializeHeadLook();
            initial.worldRules = worldRules.snapshot();
            initial.itemFactory = items;
            initial.interaction.uuid = identity.uuid();
            initial.interaction.name = identity.name();
            initial.inventory = initialInventory.copy();
            initial.world = initialWorld.copy();
            initial.body.sourceYaw(-180.0F);
            initial.body.attributes = attributes.copy();
            // Starting at the confirmed sequence means receive skips batches the client had
            // already confirmed.
            initial.updateSequence = updates.confirmed();
            if (configuringStates == null) {
                initial.spectatorGui = SpectatorGui.initial(profile.client(), identity.clockPolicy());
                states = StateDomain.takeOwned(OWNERSHIP, List.of(initial));
            } else {
                states = configuringStates.flatMap(previous -> {
                    State next = initial.copy();
                    next.spectatorGui = previous.spectatorGui;
                    return List.of(next);
                });
                configuringStates = null;
            }
        }
        // Every state, whether new or kept, starts unloaded with chunks not loading. Its body is
        // reset to standing, no motion and pitch zero, with abilities taken from the game mode.
        states = states.map(state -> {
            state.loaded = false;
            state.chunksLoading = false;
            state.inventory.startLoading();
            Body body = state.body;
            state.inventory.gameMode(gameMode);
            state.interaction.gameMode(gameMode);
            body.pose = EntityPose.STANDING;
            body.setDeltaMovement(0, 0, 0);
            body.sourcePitch(0.0F);
            body.applyGameMode(gameMode);
        });
    }

    /**
     * Leaves tickInventoryMismatch as it was.
     */
    public void beginRecord() {
        inventoryMismatch = null;
        interactionMismatch = null;
        verification.beginRecord();
    }

    private static StateDomain.Resolved<State> finish(StateDomain.Observation<State> observation) {
        return observation.resolve();
    }

    /**
     * Registers the result's pending search under the interaction owner with reason, and reports
     * whether the result failed.
     */
    private boolean interactionFailed(StateDomain.Resolved<State> result, String reason) {
        pending(Verification.Owner.INTERACTION, reason, result.job());
        return result.failed();
    }

    /**
     * A null search means nothing is left to verify, and it is ignored.
     */
    void pending(Verification.Owner owner, String reason, StateDomain.Pending search) {
        if (search != null) verification.add(owner, reason, search);
    }

    /**
     * Keeps a rejected state instead of dropping it, marking that it no longer explains the
     * client's receipt.
     */
    private static List<State> receiptRejected(State state) {
        state.receiptMatches = false;
        return List.of(state);
    }

    /**
     * Clears per-tick input and swings; queued actions stay for tickReceipt.
     */
    public void endTick() {
        inputChange = null;
        sprintChanges.clear();
        abilityChanges.clear();
        glideStarts = 0;
        paddles.clear();
        ridingJumps.clear();
        swings.clear();
    }

    public void swung(InteractionHand hand, int pongs, boolean pastKeybinds) {
        // Each swing records the update sequence last completed at that moment, so swing checks
        // can compare it with a state's updateSequence.
        swings.add(new Interaction.Swing(hand, pongs, updates.lastComplete(), pastKeybinds));
    }

    /**
     * Returns a copy, so later swung calls do not change lists already handed to checks.
     */
    List<Interaction.Swing> swings() {
        return List.copyOf(swings);
    }

    /**
     * A state explains the report only if it was still unloaded with chunks loading. Every state
     * is marked loaded with loadedReportDue cleared either way. This clearing lets keybinds stop
     * rejecting states that closed the loading screen early once the report arrives.
     */
    public void loaded(Motion.Frame motion, int pongs, AttackInput.Window time) {
        String unloaded = "player loaded without a completed loading transition";
        callbackSend(state -> {
            boolean waiting = !state.loaded && state.chunksLoading;
            state.loaded = true;
            state.loadedReportDue = false;
            return waiting ? null : unloaded;
        }, unloaded, motion, pongs, time);
    }

    /**
     * Takes a receipt, then runs send on every state; a null return means that state explains the
     * callback. betweenUpdatesReason is used when no state gave its own reason. The receipt's
     * search and the callback's search are both registered, and interactionMismatch is set if
     * either one fails.
     */
    public void callbackSend(
            Function<State, String> send,
            String betweenUpdatesReason,
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time
    ) {
        Receipt receipt = receive(motion, pongs, time);
        Failure failures = new Failure();
        StateDomain.Resolved<State> result = finish(receipt.states().updateObserved(state -> {
            String failure = send.apply(state);
            if (failure != null) failures.record(failure);
            return failure == null;
        }));
        String failure = failures.close();
        // The reason recorded by a failing state takes priority over the generic between-updates
        // reason.
        String reason = failure != null ? failure : betweenUpdatesReason;
        pending(Verification.Owner.INTERACTION, reason, receipt.search());
        if (interactionFailed(result, reason) || !receipt.matches()) interactionMismatch = reason;
        states = result.states();
        retire();
    }

    /**
     * With init while actions are queued, no receipt is taken. Every state just owes an editor
     * screen for target, and finishInteractions later requires owed editors to have opened.
     */
    public void gameMasterEdit(
            Inventory.EditTarget target,
            boolean init,
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time
    ) {
        if (init && !actions.isEmpty()) {
            states = states.map(state -> state.inventory.editorOwed(target));
            return;
        }
        callbackSend(
                state -> {
                    // A state already editing target accepts either kind of edit. A non-init edit
                    // without the screen fails, and an init edit leaves the state owing the
                    // screen.
                    if (state.inventory.editing(target)) return null;
                    if (!init) return "game master edit without its screen";
                    state.inventory.editorOwed(target);
                    return null;
                },
                "game master edit between required server updates",
                motion,
                pongs,
                time
        );
    }

    /**
     * search is the pending verification job from the resolution. The two-argument form leaves it
     * null, which pending ignores.
     */
    record Receipt(StateDomain<State> states, boolean matches, StateDomain.Pending search) {
        Receipt(StateDomain<State> states, boolean matches) {
            this(states, matches, null);
        }
    }

    Receipt receive(Motion.Frame motion, int pongs, AttackInput.Window time) {
        return receive(states, motion, pongs, null, time);
    }

    /**
     * Resets receiptMatches on every start and splits spectator menu alternatives, then lets each
     * state branch over the update batches. Outcomes paired with true are the states that explain
     * the receipt. A rejected state has its pending replies discarded and stays with
     * receiptMatches false. The receipt matches only when the resolution did not fail.
     */
    private Receipt receive(
            StateDomain<State> starts,
            Motion.Frame motion,
            int pongs,
            Inventory.Action action,
            AttackInput.Window time
    ) {
        Updates.Snapshot updates = this.updates.snapshot();
        List<Interaction.Swing> swings = swings();
        Callbacks callbacks = callbacks(time);
        starts = splitMenus(starts.map(state -> state.receiptMatches = true));
        StateDomain.Resolved<State> result = finish(starts
                        .flatMapObserved(state -> receive(state, updates, swings, motion, pongs, action, callbacks))
                        .onReject(state -> {
                            state.discardPendingReplies();
                            return receiptRejected(state);
                        }));
        return new Receipt(result.states(), !result.failed(), result.job());
    }

    /**
     * required is the update sequence the client must have reached at this pong count. A state
     * waiting for an inventory action cannot advance; it matches only if the action continues the
     * pending one, it sits at a batch boundary at or past required, and its swings are replied.
     * Any other state advances batch by batch, and every state reached at the end is also returned
     * paired with false. So one state can appear on both sides.
     */
    private static List<StateDomain.Outcome<State>> receive(
            State state,
            Updates.Snapshot updates,
            List<Interaction.Swing> swings,
            Motion.Frame motion,
            int pongs,
            Inventory.Action action,
            Callbacks callbacks
    ) {
        int required = updates.required(pongs);
        Candidates received = new Candidates();
        Candidates calculated = new Candidates();
        if (state.inventory.awaitsAction()) {
            boolean matches = action != null
                    && state.inventory.continuesPending(action)
                    && state.updateIndex == 0
                    && state.updateSequence >= required
                    && state.interaction.replied(swings);
            return List.of(new StateDomain.Outcome<>(state, matches));
        }
        List<State> applied = betweenHandlers(List.of(state), swings, callbacks);
        // States at a batch boundary (updateIndex 0) that already reached required can match
        // without any further update.
        for (State current : applied) {
            if (current.updateIndex == 0 && current.updateSequence >= required
                    && !current.awaitsReply() && current.interaction.replied(swings)) {
                received.add(current);
            }
        }
        // Batches the state already consumed are skipped. Processing stops at the first batch the
        // client cannot have received by this pong count, or at one holding a teleport the motion
        // frame still has pending; no later batch is applied.
        for (Updates.Batch batch : updates.batches()) {
            if (batch.sequence() <= state.updateSequence) continue;
            if (!batch.allowsReceipt(pongs) || batch.changes().stream()
                    .anyMatch(change -> change instanceof Updates.Teleport teleport
                            && motion.pending(teleport.spot()))) {
                break;
            }
            List<State> next = new ArrayList<>();
            for (State current : applied) {
                // A state held in received is copied before the batch is applied, so the matching
                // entry keeps its pre-batch values.
                State target = received.retains(current) ? current.copy() : current;
                next.addAll(target.apply(batch, batch.changes().size()));
            }
            applied = betweenHandlers(next, swings, callbacks);
            // Only batches at or past required can produce matching states; earlier ones only move
            // states forward.
            if (batch.sequence() >= required) {
                applied.stream()
                        .filter(current -> !current.awaitsReply() && current.interaction.replied(swings))
                        .forEach(received::add);
            }
        }
        calculated.addAll(applied);
        List<StateDomain.Outcome<State>> outcomes = new ArrayList<>();
        for (State current : received.states()) {
            outcomes.add(new StateDomain.Outcome<>(current, true));
        }
        for (State current : calculated.states()) {
            outcomes.add(new StateDomain.Outcome<>(current, false));
        }
        return outcomes;
    }

    record Callbacks(Client client, MenuTime.Reading time) {
    }

    Callbacks callbacks(AttackInput.Window time) {
        // The reading covers every time from 0 up to the window's latest, since handlers between
        // updates may have run at any point before the report arrived.
        return new Callbacks(profile.client(), MenuTime.reading(
                identity.clockPolicy(),
                new AttackInput.Window(0, time.latest())
        ));
    }

    /**
     * Branches a state into one state per spectator GUI alternative when it has more than one.
     * This happens only outside a loading screen, and only if its interaction mode or cached local
     * mode is spectator. Math.toIntExact throws if an index does not fit in an int.
     */
    private static StateDomain<State> splitMenus(StateDomain<State> states) {
        return states.branchIf(
                state -> !state.inventory.loadingScreen()
                        && state.spectatorGui != null
                        && state.spectatorGui.alternatives() > 1
                        && (state.interaction.gameMode == GameMode.SPECTATOR
                        || state.entities.cachedLocalMode() == GameMode.SPECTATOR),
                parent -> new Relation.Choices<>() {
                    @Override
                    public long size() {
                        return parent.spectatorGui.alternatives();
                    }

                    @Override
                    public List<Relation.Span> preferred(Relation.Hints hints) {
                        return parent.spectatorGui.preferred(hints);
                    }

                    @Override
                    public void apply(State next, long index) {
                        next.spectatorGui = next.spectatorGui.alternative(Math.toIntExact(index));
                    }
                }
        );
    }

    /**
     * Runs client work that happens between server packets on each eligible state: one at a batch
     * boundary, not waiting for a reply or inventory action, with its swings replied. Other states
     * pass through unchanged. When the local profile can be bound, the state is copied and the
     * original is kept as another choice. Spectator rendering unions the rendered GUI in.
     * Scrolling moves the window, re-renders when rendering applies, and adds an extra state for
     * any closed menus with a scrolled flying speed.
     */
    static List<State> betweenHandlers(List<State> states, List<Interaction.Swing> swings, Callbacks callbacks) {
        List<State> choices = new ArrayList<>();
        for (State state : states) {
            boolean eligible = state.updateIndex == 0
                    && !state.awaitsReply()
                    && !state.inventory.awaitsAction()
                    && state.interaction.replied(swings);
            if (!eligible) {
                choices.add(state);
                continue;
            }
            State mouse = state.entities.canBindLocalProfile(state.interaction.uuid) ? state.copy() : state;
            boolean scroll = mouse.entities.localMode(mouse.interaction.uuid) == GameMode.SPECTATOR
                    && mouse.inventory.hotbarAvailable();
            if (mouse != state) choices.add(state);
            boolean render = !mouse.inventory.loadingScreen()
                    && mouse.interaction.gameMode == GameMode.SPECTATOR;
            // A state with no GUI, or one that neither renders nor scrolls, is kept as it is.
            if (mouse.spectatorGui == null || !render && !scroll) {
                choices.add(mouse);
                continue;
            }
            if (render) {
                mouse.spectatorGui = mouse.spectatorGui.union(mouse.spectatorGui.rendered(
                        callbacks.client,
                        callbacks.time
                ));
            }
            if (scroll) {
                mouse.spectatorGui = mouse.spectatorGui.scrollWindow(callbacks.time);
                if (render) {
                    mouse.spectatorGui = mouse.spectatorGui.union(mouse.spectatorGui.rendered(
                            callbacks.client,
                            callbacks.time
                    ));
                }
                SpectatorGui closed = mouse.spectatorGui.closedMenus();
                if (!closed.isEmpty()) {
                    State speed = mouse.copy();
                    speed.spectatorGui = closed;
                    speed.body.flyingSpeed = speed.body.flyingSpeed.scrolled();
                    choices.add(speed);
                }
            }
            choices.add(mouse);
        }
        // A list of zero or one states cannot hold repeats, so deduplication is skipped.
        if (choices.size() < 2) return choices;
        Candidates unique = new Candidates();
        unique.addAll(choices);
        return unique.states();
    }

    /**
     * A selection with nothing queued is queued after taking a receipt. Any other first action
     * except drop and swap offhand is checked at once: rename goes to rename, and the rest take a
     * receipt that includes the action. Drop, swap offhand and every action after the first are
     * queued, and the first of them takes the receipt; tickReceipt checks them.
     */
    public void inventory(
            Inventory.Action action,
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time
    ) {
        if (action instanceof Inventory.Select && actions.isEmpty()) {
            Receipt receipt = receive(motion, pongs, time);
            states = receipt.states();
            actionReceipt = receipt.matches();
            actionReceiptSearch = receipt.search();
            // Records whether shift is held at this receipt as the secondary-use flag.
            states = states.map(state -> state.interaction.secondaryUse = state.input.shift());
            actions.add(new InventoryAction(action, this.swings.size(), pongs, time));
            inventoryMismatch = null;
            return;
        }
        if (actions.isEmpty() && !(action instanceof Inventory.Drop)
                && !(action instanceof Inventory.SwapOffhand)) {
            if (action instanceof Inventory.Rename rename) {
                rename(rename, motion, pongs, time);
                return;
            }
            Updates.Snapshot updates = this.updates.snapshot();
            // A menu close may also be the reply the server is awaiting. Unless the check answers
            // UNSAT for every state awaiting a reply, or for updates after its sequence that may
            // close a menu, the states are forked. The fork lets reply branches start from the
            // unchanged set.
            boolean mayReply = action instanceof Inventory.CloseMenu
                    && states.exists(state -> state.inventory.awaitsReply()
                            || updates.mayCloseMenuAfter(state.updateSequence)).advanceQuantum()
                    != Relation.Answer.UNSAT;
            StateDomain<State> starts = mayReply ? states.fork() : states;
            Receipt receipt = receive(starts, motion, pongs, action, time);
            // Every action except a menu close expands hotbar groups into concrete selections
            // before the inventory logic runs.
            if (!(action instanceof Inventory.CloseMenu)) receipt = select(receipt);
            Client client = profile.client();
            List<Interaction.Swing> swings = swings();
            StateDomain.Observation<State> observation = receipt.states().flatMapObserved(previous -> {
                List<StateDomain.Outcome<State>> outcomes = new ArrayList<>();
                List<Inventory.Result> results = previous.inventoryAction(action, client);
                // A branch matches only if its receipt matched, the inventory result matched, and
                // the action's swings line up with the reported swings.
                for (Inventory.Result result : results) {
                    State state = results.size() == 1
                            ? previous.applyInventory(result)
                            : previous.withInventory(result);
                    boolean callbacks = state.interaction.inventorySwings(
                            swings,
                            result.swings(),
                            pongs,
                            state.updateSequence
                    );
                    outcomes.add(new StateDomain.Outcome<>(
                            state,
                            state.receiptMatches && result.matches() && callbacks
                    ));
                }
                return outcomes;
            });
            // Adds states in which the action is the awaited menu reply, computed from the states
            // as they were before this receipt.
            if (mayReply) observation = observation.including(
                    replies(states, new MenuReply(action), motion, pongs, time)
            );
            inventoryResult(action, finish(observation));
            return;
        }
        if (actions.isEmpty()) {
            Receipt receipt = receive(motion, pongs, time);
            states = receipt.states();
            actionReceipt = receipt.matches();
            actionReceiptSearch = receipt.search();
            states = states.map(state -> state.interaction.secondaryUse = state.input.shift());
        }
        actions.add(new InventoryAction(action, this.swings.size(), pongs, time));
        inventoryMismatch = null;
    }

    /**
     * World actions are always queued. The first one queued since the last tickReceipt takes the
     * receipt that tickReceipt builds on.
     */
    public void interact(
            Interaction.Action action,
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time
    ) {
        if (actions.isEmpty()) {
            Receipt receipt = receive(motion, pongs, time);
            states = receipt.states();
            actionReceipt = receipt.matches();
            actionReceiptSearch = receipt.search();
            states = states.map(state -> state.interaction.secondaryUse = state.input.shift());
        }
        actions.add(new WorldAction(action, swings.size(), time));
    }

    /**
     * Builds the tick's receipt. With nothing queued, it takes a plain receipt and then runs
     * keybinds, swing checks and interaction checks. Otherwise it reuses the receipt taken with
     * the first action, marks states below the required sequence as not matching, and replays each
     * queued action in order. The queue is cleared afterwards.
     */
    Receipt tickReceipt(Motion.Frame motion, int pongs, AttackInput.Window time) {
        tickInventoryMismatch = null;
        interactionMismatch = null;
        List<LocalAction> actions = List.copyOf(this.actions);
        List<Interaction.Swing> swings = swings();
        Client client = profile.client();
        if (actions.isEmpty()) {
            Receipt receipt = receive(motion, pongs, time);
            receipt = keybinds(receipt, motion, !swings.isEmpty(), time);
            // The layout uses click start 0, beforeUse at the tick's swing count, and last send 0.
            receipt = finishSwings(receipt, pongs, new Interaction.SwingLayout(0, swings.size(), 0));
            return finishInteractions(receipt, time);
        }
        int required = updates.required(pongs);
        StateDomain.Resolved<State> matchingReceipt = finish(states
                .observe(state -> state.updateSequence >= required)
                .onReject(Player::receiptRejected));
        // The tick receipt matches only if the first action's receipt matched and every state has
        // reached the sequence required at the current pong count.
        boolean receiptMatches = actionReceipt && !matchingReceipt.failed();
        String betweenUpdates = "interaction between required server updates";
        pending(Verification.Owner.INTERACTION, betweenUpdates, actionReceiptSearch);
        pending(Verification.Owner.INTERACTION, betweenUpdates, matchingReceipt.job());
        actionReceiptSearch = null;
        states = matchingReceipt.states();
        // A target is picked only when this tick has swings or an action aimed at a block or
        // entity.
        boolean picks = !swings.isEmpty() || actions.stream().anyMatch(action -> action instanceof WorldAction world
                && (world.action() instanceof Interaction.UseOn
                || world.action() instanceof Interaction.Dig
                || world.action() instanceof Interaction.Attack
                || world.action() instanceof Interaction.UseEntity
                || world.action() instanceof Interaction.PickEntity
                || world.action() instanceof Interaction.PickBlock
                || world.action() instanceof Interaction.Spectate));
        // Both searches are already registered, so keybinds gets a receipt without one.
        Receipt selections = keybinds(new Receipt(states, receiptMatches), motion, picks, time);
        states = selections.states();
        receiptMatches = selections.matches();
        // Checks the order of spectator menu reports against the keybind
        // loops when this tick has any.
        SpectatorInput spectatorInput = null;
        for (LocalAction action : actions) {
            if (action instanceof WorldAction world && world.action() instanceof Interaction.MenuTeleport) {
                spectatorInput = new SpectatorInput();
                break;
            }
        }
        states = states.map(state -> state.interaction.keybinds.usingItem = state.inventory.usingItem());
        ClickWindow clicks = clickWindow(actions);
        for (int index = 0; index < actions.size(); index++) {
            LocalAction local = actions.get(index);
            // following is null for the last action; swingsBefore then falls back to the tick's
            // swing count.
            LocalAction following = index + 1 < actions.size() ? actions.get(index + 1) : null;
            switch (local) {
                case WorldAction world -> {
                    boolean switching = switching(world, following);
                    // The action that closes the click window picks a click result only when
                    // swings arrived before it past the window start.
                    boolean afterBareClicks = index == clicks.endAction()
                            && world.swingsBefore() > clicks.start();
                    // Every world action passes through spectatorInput when there is one, so its
                    // order check sees them all in sequence.
                    boolean menuOrder = spectatorInput == null || spectatorInput.accept(world.action());
                    boolean menuActionLoop = spectatorInput != null && spectatorInput.inActionLoop();
                    Interaction.KeybindSend send = new Interaction.KeybindSend(
                            world.action(),
                            world.swingsBefore(),
                            switching,
                            menuActionLoop
                    );
                    Failure actionFailure = new Failure();
                    // Checks one state against the action. A screen that blocks keybinds fails at
                    // once; opening the inventory is blocked only by death or sleep screens. Each
                    // later check overwrites failure, so the reason kept is the last one that
                    // applies, and a keybind send failure outranks all others. The state matches
                    // only with no failure and a matching prediction sequence.
                    Predicate<State> calculate = state -> {
                        boolean blocked = world.action() instanceof Interaction.OpenInventory
                                ? state.deathOrSleepScreen() : !state.keybindsRun();
                        if (blocked) {
                            actionFailure.record("world input while a screen blocks keybinds");
                            return false;
                        }
                        state.inventory.keybindSend();
                        String keybinds = state.interaction.keybindSend(
                                send,
                                state.inventory.mainHand(),
                                state.inventory.infiniteMaterials(),
                                () -> state.worldRules.useOnFails(state)
                        );
                        // Use and use-on must begin the client's block prediction sequence, and
                        // use also fails in spectator mode. An aborted dig needs no sequence,
                        // other digs do, and every remaining action counts as matching here.
                        boolean matches = switch (world.action()) {
                            case Interaction.Use use -> state.interaction.gameMode != GameMode.SPECTATOR
                                    && state.predictions.begin(use.sequence());
                            case Interaction.UseOn use -> state.predictions.begin(use.sequence());
                            case Interaction.Dig dig -> dig.action() == Interaction.Digging.ABORT
                                    || state.predictions.begin(dig.sequence());
                            case Interaction.Release ignored -> true;
                            case Interaction.Attack ignored -> true;
                            case Interaction.Spectate ignored -> true;
                            case Interaction.MenuTeleport ignored -> true;
                            case Interaction.Stab ignored -> true;
                            case Interaction.UseEntity ignored -> true;
                            case Interaction.PickEntity ignored -> true;
                            case Interaction.PickBlock ignored -> true;
                            case Interaction.OpenInventory ignored -> true;
                        };
                        if (world.action() instanceof Interaction.PickEntity
                                || world.action() instanceof Interaction.PickBlock) {
                            state.interaction.pickBlockOrEntity();
                        }
                        if (afterBareClicks) state.interaction.keybinds.click = state.worldRules.click(state);
                        Interaction.Result result = state.worldRules.act(state, world.action());
                        String failure = result.mismatch();
                        if (world.action() instanceof Interaction.Dig && state.inventory.usingItem()) failure = "block action while using an item";
                        if (!menuOrder) failure = "spectator menu reports do not match the keybind loops";
                        // Drop swings of an entity use follow its action
                        // swing index; other drops precede it.
                        boolean interact = world.action() instanceof Interaction.UseEntity;
                        int drops = result.drops();
                        // Example: swingsBefore 3 with 2 drop swings puts an entity use's drops at
                        // swings 3 and 4 and its action swing at 5. For any other action, the
                        // drops are at 1 and 2 and the action swing is at 3.
                        int dropsFrom = interact ? world.swingsBefore() : world.swingsBefore() - drops;
                        if (drops > 0 && !state.interaction.dropSwings(
                                swings,
                                dropsFrom,
                                drops,
                                pongs,
                                state.updateSequence
                        )) {
                            failure = "use callback drop swings do not match the client";
                        }
                        int clientSwing = world.swingsBefore() + (interact ? drops : 0);
                        if (result.swing() != null && !state.interaction.actionSwing(
                                swings,
                                clientSwing,
                                result.swing(),
                                pongs,
                                state.updateSequence
                        )) {
                            failure = "item use swing does not match the client";
                        }
                        // Attacks, stabs and non-abort digs need a swing
                        // before the next action.
                        if (world.action() instanceof Interaction.Dig dig
                                && dig.action() == Interaction.Digging.START) {
                            state.interaction.breakStartSwing = world.swingsBefore();
                        }
                        // Example: an attack with swingsBefore 2 fails when the next action also
                        // has swingsBefore 2, and passes when the next has 3, provided pairsSwing
                        // accepts swing 2.
                        if (swingsAfter(world.action()) && (!state.interaction.pairsSwing(
                                swings,
                                world.swingsBefore(),
                                pongs,
                                state.updateSequence
                        ) || swingsBefore(following, swings.size()) <= world.swingsBefore())) {
                            failure = "attack or block action without its swing";
                        }
                        if (keybinds != null) failure = keybinds;
                        if (failure != null) actionFailure.record(failure);
                        else if (!matches) actionFailure.record("block prediction sequence does not match the client");
                        return matches && failure == null;
                    };
                    StateDomain.Resolved<State> observation = finish(NativeLook
                            .prepare(states, state -> calculate.test(state))
                            .updateObserved(calculate));
                    String actionMismatch = actionFailure.close();
                    // When no state recorded a reason, a failed resolution is blamed on the
                    // prediction sequence.
                    String reason = actionMismatch == null
                            ? "block prediction sequence does not match the client"
                            : actionMismatch;
                    // Only the first failing action of the tick sets interactionMismatch.
                    if (interactionFailed(observation, reason) && interactionMismatch == null) interactionMismatch = reason;
                    states = observation.states();
                }
                case InventoryAction inventory -> {
                    // Select, drop and swap offhand are keybind sends; drop and swap also take
                    // part in the keybind loop order.
                    boolean keybindSend = inventory.action instanceof Inventory.Select
                            || inventory.action instanceof Inventory.Drop
                            || inventory.action instanceof Inventory.SwapOffhand;
                    Interaction.KeybindLoop loop = switch (inventory.action) {
                        case Inventory.SwapOffhand ignored -> Interaction.KeybindLoop.SWAP;
                        case Inventory.Drop ignored -> Interaction.KeybindLoop.DROP;
                        default -> null;
                    };
                    // Swap and drop reports move the spectator input to a
                    // later keybind loop.
                    if (loop != null && spectatorInput != null) spectatorInput.laterLoop();
                    StateDomain.Resolved<State> observation = finish(states.flatMapObserved(previous -> {
                        // A selection already applied before the pick in keybinds is consumed here
                        // once, and passes without being applied again.
                        if (inventory.action instanceof Inventory.Select && previous.interaction.selectionBeforePick) {
                            previous.interaction.selectionBeforePick = false;
                            return List.of(new StateDomain.Outcome<>(previous, true));
                        }
                        // A keybind send fails if it comes after keybinds ended. It also fails
                        // when advanceLoop reports its loop out of order, or when a drop or swap
                        // comes while a slot report is set but not yet sent.
                        boolean ended = keybindSend && previous.interaction.keybindsEnded();
                        String order = loop == null ? null : previous.interaction.advanceLoop(loop);
                        boolean afterLoop = ended || order != null;
                        if (keybindSend) previous.inventory.keybindSend();
                        boolean unreported = loop != null && previous.interaction.keybinds.slotReport >= 0
                                && previous.interaction.keybinds.slotReportSend < 0;
                        List<StateDomain.Outcome<State>> outcomes = new ArrayList<>();
                        // A drop from a non-empty main hand also swings the
                        // main hand.
                        boolean dropSwing = inventory.action instanceof Inventory.Drop
                                && !previous.inventory.mainHand().empty();
                        List<Inventory.Result> results = previous.inventoryAction(inventory.action, client);
                        for (Inventory.Result result : results) {
                            State next = results.size() == 1
                                    ? previous.applyInventory(result)
                                    : previous.withInventory(result);
                            // Only swings reported before this action are offered to its inventory
                            // swing check.
                            boolean callbacks = next.interaction.inventorySwings(
                                    swings.subList(0, inventory.swings),
                                    result.swings(),
                                    inventory.pongs,
                                    next.updateSequence
                            );
                            if (dropSwing) callbacks &= next.interaction.actionSwing(
                                    swings,
                                    inventory.swings,
                                    InteractionHand.MAIN_HAND,
                                    inventory.pongs,
                                    next.updateSequence
                            );
                            // Records the swing count at which the slot was reported.
                            if (inventory.action instanceof Inventory.Select) {
                                next.interaction.slotReported(inventory.swings);
                            }
                            outcomes.add(new StateDomain.Outcome<>(
                                    next,
                                    result.matches() && callbacks && !afterLoop && !unreported
                            ));
                        }
                        return outcomes;
                    }));
                    inventoryResult(inventory.action, observation);
                    // Keeps a tick-level copy, because each later inventory result resets
                    // inventoryMismatch.
                    if (inventoryMismatch != null) tickInventoryMismatch = inventoryMismatch;
                }
            }
        }
        // beforeUse is the swing count before the first use, use-on, entity use or pick, or the
        // tick's swing count if there is none. lastSend is the swing count before the last queued
        // action.
        int beforeUse = actions.stream()
                .filter(action -> action instanceof WorldAction world && (world.action() instanceof Interaction.Use
                        || world.action() instanceof Interaction.UseOn
                        || world.action() instanceof Interaction.UseEntity
                        || world.action() instanceof Interaction.PickEntity
                        || world.action() instanceof Interaction.PickBlock))
                .mapToInt(action -> ((WorldAction) action).swingsBefore())
                .findFirst()
                .orElse(swings.size());
        int lastSend = swingsBefore(actions.getLast(), swings.size());
        this.actions.clear();
        // A failed receipt is reported only when no action already set a more specific reason.
        if (!receiptMatches && interactionMismatch == null) interactionMismatch = betweenUpdates;
        return finishInteractions(
                finishSwings(
                        new Receipt(states, receiptMatches),
                        pongs,
                        new Interaction.SwingLayout(clicks.start(), beforeUse, lastSend)
                ),
                time
        );
    }

    /**
     * True for a dig abort followed directly by a dig start with no swing between them.
     * clickWindow does not treat such an abort as ending the click window.
     */
    private static boolean switching(WorldAction world, LocalAction following) {
        return world.action() instanceof Interaction.Dig abort
                && abort.action() == Interaction.Digging.ABORT
                && following instanceof WorldAction next
                && next.action() instanceof Interaction.Dig start
                && start.action() == Interaction.Digging.START
                && next.swingsBefore() == world.swingsBefore();
    }

    // Swing index from which bare clicks may start, and the index of the
    // action that ends them or -1.
    private record ClickWindow(int start, int endAction) {
    }

    /**
     * Decides whether a state takes a reported reply; an implementation may consume the value the
     * state was awaiting.
     */
    private sealed interface Reply {
        boolean receivedBy(State state);
    }

    /**
     * Walks the actions until the first one that ends bare clicks: a use, use-on, entity use,
     * pick, dig stop, or dig abort that is not switching. Its index becomes endAction, or -1 if
     * there is none. Before that, world actions and drop or swap actions raise start to their
     * swing count. Example: Attack at 1, Dig start at 2, then Dig stop gives start 2 and endAction
     * 2.
     */
    private static ClickWindow clickWindow(List<LocalAction> actions) {
        int start = 0;
        for (int index = 0; index < actions.size(); index++) {
            LocalAction following = index + 1 < actions.size() ? actions.get(index + 1) : null;
            switch (actions.get(index)) {
                case WorldAction world -> {
                    boolean pastClicks = switch (world.action()) {
                        case Interaction.Use ignored -> true;
                        case Interaction.UseOn ignored -> true;
                        case Interaction.UseEntity ignored -> true;
                        case Interaction.PickEntity ignored -> true;
                        case Interaction.PickBlock ignored -> true;
                        // && binds tighter than ||, so a stop always ends the window, while an
                        // abort ends it only when it is not switching.
                        case Interaction.Dig dig ->
                                dig.action() == Interaction.Digging.STOP
                                        || dig.action() == Interaction.Digging.ABORT
                                        && !switching(world, following);
                        default -> false;
                    };
                    if (pastClicks) return new ClickWindow(start, index);
                    start = Math.max(start, world.swingsBefore());
                }
                case InventoryAction inventory -> {
                    if (!(inventory.action instanceof Inventory.Drop)
                            && !(inventory.action instanceof Inventory.SwapOffhand)) {
                        // In an arrow switch, break leaves the switch and not the loop, so other
                        // inventory actions are simply skipped.
                        break;
                    }
                    start = Math.max(start, inventory.swings);
                }
            }
        }
        return new ClickWindow(start, -1);
    }

    /**
     * Actions that must be followed by a swing: attacks, stabs and every dig except an abort.
     */
    private static boolean swingsAfter(Interaction.Action action) {
        return action instanceof Interaction.Attack
                || action instanceof Interaction.Stab
                || action instanceof Interaction.Dig dig
                && dig.action() != Interaction.Digging.ABORT;
    }

    /**
     * null stands for the end of the tick, which comes after every reported swing.
     */
    private static int swingsBefore(LocalAction action, int tickSwings) {
        return switch (action) {
            case null -> tickSwings;
            case WorldAction world -> world.swingsBefore();
            case InventoryAction inventory -> inventory.swings;
        };
    }

    /**
     * Finishes the tick for every state. It expands tail-swing alternatives, runs the world rules'
     * interaction finish, and requires owed editor screens to have opened. It also ends keybinds,
     * advances the spectator GUI to the window's earliest time (clamped at 0), and may let the
     * inventory key open. The returned receipt keeps the incoming matches flag, with concrete
     * states regrouped by Hotbar::group.
     */
    private Receipt finishInteractions(Receipt receipt, AttackInput.Window time) {
        Failure failures = new Failure();
        boolean receiptMatches = receipt.matches();
        StateDomain<State> alternatives = receipt.states().flatMap(Player::tailAlternatives);
        StateDomain<State> prepared = NativeLook.prepare(
                alternatives,
                state -> state.worldRules.finishInteractions(state, time)
        );
        StateDomain.Resolved<State> result = finish(prepared.updateObserved(state -> {
            String failure = state.worldRules.finishInteractions(state, time);
            if (failure == null && !state.inventory.owedEditorsOpened()) {
                failure = "test instance screen init without its screen";
            }
            state.interaction.keybindsDone();
            state.inventory.keybindsEnded();
            state.scrollsFromHere();
            if (state.keybindsRun() && !state.worldRules.serverControlledInventory(state)) {
                state.inventory.inventoryKeyMayOpen();
            }
            if (state.hotbar != null) state.hotbar = state.hotbar.afterInput(state);
            // The hit result picked for this tick is no longer needed.
            state.interaction.target = null;
            state.spectatorGui = state.spectatorGui.after(Math.max(0, time.earliest()));
            if (failure != null) failures.record(failure);
            return state.receiptMatches && failure == null;
        }));
        String mismatch = failures.close();
        // interactionMismatch is set only when a reason was recorded; otherwise only the search is
        // registered, under a generic reason.
        if (result.failed() && mismatch != null) interactionMismatch = mismatch;
        pending(
                Verification.Owner.INTERACTION,
                mismatch != null ? mismatch : "interaction callbacks do not match the client",
                result.job()
        );
        return new Receipt(result.states().optimizeConcrete(Hotbar::group), receiptMatches);
    }

    /**
     * A pending tail swing is settled by the world rules. CONTINUES keeps the state and CLICK
     * marks the last swing as a click. EITHER forks the state so both readings stay possible.
     */
    private static List<State> tailAlternatives(State state) {
        if (!state.interaction.keybinds.tailSwing) return List.of(state);
        return switch (state.worldRules.tailSwing(state)) {
            case CONTINUES -> List.of(state);
            case CLICK -> {
                state.interaction.clickedLast();
                yield List.of(state);
            }
            case EITHER -> {
                State click = state.copy();
                click.interaction.clickedLast();
                yield List.of(state, click);
            }
        };
    }

    /**
     * First rejects states still owing a loaded report. When the first queued action is a
     * selection, each state branches into its reported hotbar choices plus early states that took
     * the selection before the pick. States whose selection disagrees with the report are then
     * rejected after their groups expand. Look binding, world tick and target picking follow, then
     * the screen tick, hotbar choices and menu keybinds.
     */
    private Receipt keybinds(Receipt receipt, Motion.Frame motion, boolean picks, AttackInput.Window time) {
        List<LocalAction> actions = List.copyOf(this.actions);
        List<Interaction.Swing> swings = swings();
        Client client = profile.client();
        StateDomain.Resolved<State> owed = finish(receipt.states()
                .observe(state -> !state.loadedReportDue)
                .onReject(Player::receiptRejected));
        String unreported = "the loading screen closed without a player loaded report";
        if (interactionFailed(owed, unreported)) interactionMismatch = unreported;
        // The receipt stays matching only if it matched before and no state owed a loaded report.
        receipt = new Receipt(owed.states(), receipt.matches() && !owed.failed());
        StateDomain<State> beforePick;
        if (!actions.isEmpty()
                && actions.getFirst() instanceof InventoryAction action
                && action.action() instanceof Inventory.Select selection) {
            beforePick = receipt.states().flatMap(state -> {
                List<State> choices = new ArrayList<>();
                State late = state.hotbar == null ? state : state.copy();
                choices.addAll(Hotbar.reported(late));
                for (State early : Hotbar.beforePick(state, selection.slot())) {
                    for (Inventory.Result result : early.inventoryAction(selection, client)) {
                        if (result.matches()) {
                            State next = early.applyInventory(result);
                            // Marks the selection as already applied; tickReceipt, menuKeys,
                            // hotbarChoices and reportedHotbarSlot then skip it.
                            next.interaction.selectionBeforePick = true;
                            choices.add(next);
                        }
                    }
                }
                return choices;
            });
        } else {
            beforePick = receipt.states().flatMap(Hotbar::reported);
        }
        StateDomain.Resolved<State> reported = finish(beforePick
                .observe(state -> state.inventory.selectionReported())
                .onReject(state -> Hotbar.expand(receiptRejected(state))));
        String heldSlot = "held slot differs from the client tick report";
        boolean matches = !interactionFailed(reported, heldSlot);
        if (!matches) interactionMismatch = heldSlot;
        StateDomain<State> selected = reported.states();
        selected = selected.flatMap(state -> Movement.bindPrimitiveLook(state, motion));
        selected = selected.map(state -> state.world.beginTick());
        selected = NativeLook.prepare(selected, state -> {
            state.entities.localMode(state.interaction.uuid);
            if (picks || state.interaction.attackInput.tracks(time)) state.worldRules.pick(state);
        });
        boolean receiptMatches = receipt.matches();
        StateDomain<State> calculated = selected.flatMap(state -> {
            GameMode playerMode = state.entities.localMode(state.interaction.uuid);
            // The target is picked only with swings or aiming actions, or when the attack input
            // tracks this window.
            if (picks || state.interaction.attackInput.tracks(time)) {
                state.interaction.target = state.worldRules.pick(state);
            }
            // Clients that arm the miss time before the screen tick keep it
            // set while a loading screen is shown.
            if (client.armsMissTimeBeforeScreenTick() && state.inventory.loadingScreen()) {
                state.interaction.missTime = AttackInput.SCREEN_MISS_TICKS;
            }
            State early = null;
            // A state loading with chunks in flight but not yet loaded gets a second branch that
            // ticks the screen as if loaded, closing it early. That branch is marked
            // loadedReportDue, so the next keybinds call rejects it unless loaded clears the flag
            // first.
            if (state.inventory.loadingScreen() && !state.loaded && state.chunksLoading) {
                early = state.copy();
                early.inventory.tickScreen(true, early.interaction.health > 0.0F);
                early.loadedReportDue = true;
            }
            state.inventory.tickScreen(state.loaded, state.interaction.health > 0.0F);
            List<State> keys = afterScreen(state, playerMode, actions, swings);
            if (early == null) return keys;
            List<State> both = new ArrayList<>(keys);
            both.addAll(afterScreen(early, playerMode, actions, swings));
            return both;
        });
        return menuKeybinds(
                new Receipt(calculated, receiptMatches && matches),
                actions,
                time
        );
    }

    /**
     * Leaves the state alone when keybinds do not run or the local mode is spectator. A matching
     * state with a slot fixed by the tick's actions selects that slot; any other state branches
     * over hotbar slots.
     */
    private static List<State> afterScreen(
            State state,
            GameMode playerMode,
            List<LocalAction> actions,
            List<Interaction.Swing> swings
    ) {
        if (!state.keybindsRun() || playerMode == GameMode.SPECTATOR) {
            return List.of(state);
        }
        int reportedSlot = state.receiptMatches
                ? reportedHotbarSlot(state, actions)
                : -1;
        if (reportedSlot >= 0) {
            // A reported slot fixes the selection.
            state.inventory.select(reportedSlot);
            return List.of(state);
        }
        return hotbarChoices(state, actions, swings);
    }

    /**
     * Collects menu teleport reports with their time readings. With none, and no state that can be
     * in spectator mode, the receipt is returned unchanged. Otherwise each state's keybind effects
     * are calculated, and states are matched to the reports; an empty GUI drops a state. The first
     * report's target is preferred, and survivors are split again by GUI alternative.
     */
    private Receipt menuKeybinds(Receipt receipt, List<LocalAction> actions, AttackInput.Window time) {
        List<SpectatorGui.Report> reports = new ArrayList<>();
        for (LocalAction action : actions) {
            if (action instanceof WorldAction world && world.action instanceof Interaction.MenuTeleport menu) {
                reports.add(new SpectatorGui.Report(
                        menu.target(),
                        MenuTime.reading(identity.clockPolicy(), world.time)
                ));
            }
        }
        if (reports.isEmpty() && receipt.states.exists(state ->
                state.entities.cachedLocalMode() == GameMode.SPECTATOR).advanceQuantum() == Relation.Answer.UNSAT) {
            return receipt;
        }
        List<SpectatorGui.Report> observed = List.copyOf(reports);
        Relation.Hints hints = observed.isEmpty()
                ? Relation.Hints.NONE
                : new Relation.Hints(List.of(new SpectatorGui.TargetHint(observed.getFirst().target())));
        Client client = profile.client();
        ClockPolicy policy = identity.clockPolicy();
        StateDomain.Resolved<State> observation = finish(receipt.states
                .flatMapObserved(state -> {
                    if (menuKeysAvailable(state)) {
                        SpectatorGui.Keybinds input = menuKeys(state, actions, observed, policy, time);
                        state.spectatorGui = state.spectatorGui.calculateKeybinds(
                                input,
                                client,
                                state.entities::spectatorMenu
                        );
                    }
                    return List.of(state);
                }, state -> {
                    // A state without menu keys survives matching only when nothing was reported.
                    if (!menuKeysAvailable(state)) return observed.isEmpty() ? List.of(state) : List.of();
                    SpectatorGui.Keybinds input = menuKeys(state, actions, observed, policy, time);
                    state.spectatorGui = state.spectatorGui.matchKeybinds(
                            input,
                            client,
                            state.entities::spectatorMenu
                    );
                    return state.spectatorGui.isEmpty() ? List.of() : List.of(state);
                })
                .prefer(hints)
                .onReject(Player::receiptRejected));
        String menu = "spectator menu does not produce the reported selections";
        if (interactionFailed(observation, menu)) interactionMismatch = menu;
        return new Receipt(splitMenus(observation.states()), receipt.matches && !observation.failed());
    }

    // Menu keybinds apply only while keybinds run and the cached local mode
    // is spectator.
    private static boolean menuKeysAvailable(State state) {
        return state.keybindsRun()
                && state.entities.cachedLocalMode() == GameMode.SPECTATOR;
    }

    // Builds the spectator menu keybind input from this tick's actions and
    // menu reports.
    private static SpectatorGui.Keybinds menuKeys(
            State state,
            List<LocalAction> actions,
            List<SpectatorGui.Report> reports,
            ClockPolicy policy,
            AttackInput.Window time
    ) {
        // numberedLatest is the earliest arrival of any non-menu action, starting from the
        // window's latest time. A numbered report is possible only if a menu report comes before
        // every counted action, and an early-applied selection does not count. Example: window
        // latest 80 with a Select (not applied early) arriving at 50, then a menu teleport:
        // numberedReport is impossible and numberedLatest is 50.
        long numberedLatest = time.latest();
        boolean numberedReport = true;
        boolean sawReport = false;
        for (int index = 0; index < actions.size(); index++) {
            LocalAction action = actions.get(index);
            if (action instanceof InventoryAction inventory
                    && inventory.action instanceof Inventory.Select
                    && index == 0 && state.interaction.selectionBeforePick) {
                continue;
            }
            if (action instanceof WorldAction world && world.action instanceof Interaction.MenuTeleport) {
                sawReport = true;
            } else {
                if (!sawReport) numberedReport = false;
                long arrival = action instanceof WorldAction world
                        ? world.time.latest()
                        : ((InventoryAction) action).time.latest();
                numberedLatest = Math.min(numberedLatest, arrival);
            }
        }
        MenuTime.Reading numberedTime = MenuTime.reading(
                policy,
                new AttackInput.Window(time.earliest(), numberedLatest)
        );
        // While an item is in use, the action keys are drained by the use.
        SpectatorGui.ActionKeys actionKeys = state.inventory.usingItem()
                ? SpectatorGui.ActionKeys.DRAINED_BY_ITEM_USE
                : SpectatorGui.ActionKeys.AVAILABLE;
        return new SpectatorGui.Keybinds(
                reports,
                numberedReport ? SpectatorGui.NumberedReport.POSSIBLE : SpectatorGui.NumberedReport.IMPOSSIBLE,
                actionKeys,
                numberedTime,
                MenuTime.reading(policy, time)
        );
    }

    // Slots in the shared mask collapse into one hotbar state; every other
    // slot becomes its own selection hypothesis.
    private static List<State> hotbarChoices(
            State state,
            List<LocalAction> actions,
            List<Interaction.Swing> swings
    ) {
        // Slots are shared only when nothing is queued (or just the early selection), and there
        // was no swing at a hit target. Without item use, all nine slots are shared. With
        // main-hand use, slots holding a different item type are shared, and each slot holding the
        // used type gets its own state.
        int shared = 0;
        boolean onlyEarlyReport = actions.size() == 1 && state.interaction.selectionBeforePick;
        if ((actions.isEmpty() || onlyEarlyReport)
                && (swings.isEmpty() || !(state.interaction.target instanceof Interaction.Hit))) {
            if (!state.inventory.usingItem()) {
                // ALL_SLOTS covers the nine hotbar slots, bits 0 to 8.
                shared = Hotbar.ALL_SLOTS;
            } else if (state.inventory.usedHand() == InteractionHand.MAIN_HAND) {
                ItemType used = state.inventory.usedItem().type();
                for (int slot = 0; slot < 9; slot++) {
                    if (state.inventory.item(slot).type() != used) shared |= 1 << slot;
                }
            }
        }
        List<State> choices = new ArrayList<>();
        if (shared != 0) {
            // Example: main-hand use with the used type at slots 2 and 5 shares every other slot.
            // The shared copy selects slot 0, slot 5 gets a copy and slot 2 reuses the original,
            // three states in all. When every slot is shared, the original is reused and the loop
            // below never runs, since numberOfTrailingZeros(0) is 32.
            State next = shared == Hotbar.ALL_SLOTS ? state : state.copy();
            next.inventory.select(Integer.numberOfTrailingZeros(shared));
            next.hotbar = Hotbar.tick(next, shared);
            choices.add(next);
        }
        int independent = Hotbar.ALL_SLOTS & ~shared;
        int last = Integer.numberOfTrailingZeros(independent);
        // Walking down from slot 8 copies the state for higher slots before the lowest independent
        // slot changes the original.
        for (int slot = 8; slot >= last; slot--) {
            if ((independent & (1 << slot)) != 0) {
                State next = slot == last ? state : state.copy();
                next.inventory.select(slot);
                choices.add(next);
            }
        }
        return choices;
    }

    /**
     * Expands hotbar groups into concrete selections, keeping the match flag and the search.
     */
    private static Receipt select(Receipt receipt) {
        return new Receipt(
                receipt.states().flatMap(state -> Hotbar.expand(List.of(state))),
                receipt.matches(),
                receipt.search()
        );
    }

    /**
     * Returns the slot the tick's actions fix, or -1. The first selection (other than one applied
     * early) decides it. The result is its slot if that is in 0 to 8 and differs from the reported
     * slot, and -1 otherwise. A world action that ensures the carried slot before any selection
     * fixes the currently reported slot, and states awaiting a reply or action get -1.
     */
    private static int reportedHotbarSlot(State state, List<LocalAction> actions) {
        if (state.awaitsReply() || state.inventory.awaitsAction()) return -1;
        for (LocalAction action : actions) {
            if (action instanceof InventoryAction inventory
                    && inventory.action instanceof Inventory.Select selection) {
                if (action == actions.getFirst() && state.interaction.selectionBeforePick) continue;
                int slot = selection.slot();
                return slot >= 0 && slot < 9 && slot != state.inventory.reportedSelected()
                        ? slot
                        : -1;
            }
            if (action instanceof WorldAction world
                    && state.interaction.ensuresCarriedSlot(world.action)) {
                return state.inventory.reportedSelected();
            }
        }
        return -1;
    }

    /**
     * Skips the check when no swings were reported and the solver shows no state awaits a swing.
     * Otherwise each state must match the swings under the layout and keep its receipt match. The
     * reason is set only if some states remain, and the returned flag comes from this resolution
     * alone.
     */
    private Receipt finishSwings(Receipt receipt, int pongs, Interaction.SwingLayout layout) {
        List<Interaction.Swing> swings = swings();
        if (swings.isEmpty() && receipt.states().exists(state -> state.interaction.awaitsSwing())
                .advanceQuantum() == Relation.Answer.UNSAT) {
            return receipt;
        }
        StateDomain.Resolved<State> result = finish(receipt.states()
                .updateObserved(state -> {
                    boolean matches = state.interaction.swings(
                            swings,
                            pongs,
                            state.updateSequence,
                            layout,
                            state.inventory.usingItem(),
                            state.keybindsRun()
                    );
                    return state.receiptMatches && matches;
                })
                .onReject(Player::receiptRejected));
        String order = "swing order does not match client receipt";
        if (interactionFailed(result, order) && !result.states().isEmpty()) interactionMismatch = order;
        return new Receipt(result.states(), !result.failed());
    }

    /**
     * Checks a rename on a fork. A state not waiting for an action applies the rename like any
     * inventory action. A matching state in an anvil menu also yields a copy with the name
     * prepared for a later click, which matches by itself. Branches where the rename answers a
     * pending update are added from the unchanged states.
     */
    private void rename(Inventory.Rename rename, Motion.Frame motion, int pongs, AttackInput.Window time) {
        Receipt receipt = select(receive(states.fork(), motion, pongs, rename, time));
        List<Interaction.Swing> swings = swings();
        Client client = profile.client();
        StateDomain.Observation<State> observation = receipt.states().flatMapObserved(previous -> {
            List<StateDomain.Outcome<State>> outcomes = new ArrayList<>();
            if (!previous.inventory.awaitsAction()) {
                for (Inventory.Result result : previous.inventoryAction(rename, client)) {
                    State state = previous.withInventory(result);
                    boolean callbacks = state.interaction.inventorySwings(
                            swings,
                            result.swings(),
                            pongs,
                            state.updateSequence
                    );
                    outcomes.add(new StateDomain.Outcome<>(
                            state,
                            state.receiptMatches && result.matches() && callbacks
                    ));
                }
            }
            if (previous.receiptMatches && previous.inventory.menu().kind() == Menu.Kind.ANVIL) {
                State prefix = previous.copy();
                prefix.inventory.prepareClick(rename.name());
                outcomes.add(new StateDomain.Outcome<>(prefix, true));
            }
            return outcomes;
        });
        inventoryResult(
                rename,
                finish(observation.including(replies(states, new MenuReply(rename), motion, pongs, time)))
        );
    }

    /**
     * A vehicle move is accepted only as a reply. No current state counts as a match; only reply
     * branches from a fork of the states do. The result replaces the states before retiring.
     */
    StateDomain.Resolved<State> vehicleReplied(
            VehicleMove move,
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time
    ) {
        StateDomain<State> starts = states.fork();
        StateDomain.Resolved<State> result = finish(states.observe(state -> false)
                .including(replies(starts, new VehicleReply(move), motion, pongs, time)));
        states = result.states();
        retire();
        return result;
    }

    private record MenuReply(Inventory.Action action) implements Reply {
        @Override
        public boolean receivedBy(State state) {
            return state.inventory.receivedReply(action);
        }
    }

    private record VehicleReply(VehicleMove move) implements Reply {
        @Override
        public boolean receivedBy(State state) {
            // Clears the awaited move on a match, so the same reply cannot be taken twice.
            if (!move.equals(state.vehicleReply)) return false;
            state.vehicleReply = null;
            return true;
        }
    }

    private StateDomain<State> replies(
            StateDomain<State> starts, Reply reply, Motion.Frame motion, int pongs, AttackInput.Window time
    ) {
        Updates.Snapshot updates = this.updates.snapshot();
        List<Interaction.Swing> swings = swings();
        Callbacks callbacks = callbacks(time);
        return starts.flatMap(state ->
                replies(state, updates, swings, reply, motion, pongs, callbacks));
    }

    /**
     * Finds states in which reply answers something awaited. A state waiting for an inventory
     * action yields none, and one already awaiting a reply takes it only at its own pong count.
     * Any other state advances change by change through complete batches, stopping at a teleport
     * still pending in the motion frame. After a change sent at this pong count, states then
     * awaiting a reply are tested on copies.
     */
    private static List<State> replies(
            State previous,
            Updates.Snapshot updates,
            List<Interaction.Swing> swings,
            Reply reply,
            Motion.Frame motion,
            int pongs,
            Callbacks callbacks
    ) {
        List<State> matching = new ArrayList<>();
        if (previous.inventory.awaitsAction()) return matching;
        if (previous.awaitsReply()) {
            // A state already awaiting a reply takes it only at its own
            // pong count.
            if (pongs == previous.lastPacketPongs) {
                // Tested on a copy, so a failed reply leaves the start state unchanged.
                State replied = previous.copy();
                if (reply.receivedBy(replied) && replied.interaction.replied(swings)) matching.add(replied);
            }
            return matching;
        }
        List<State> applied = betweenHandlers(List.of(previous), swings, callbacks);
        boolean owned = false;
        for (Updates.Batch batch : updates.batches()) {
            if (batch.sequence() <= previous.updateSequence) continue;
            if (!batch.complete()) break;
            List<Updates.Change> changes = batch.changes();
            // Resumes from the first applied state's position within the batch.
            int start = applied.getFirst().updateIndex;
            for (int index = start; index < changes.size(); index++) {
                Updates.Change change = changes.get(index);
                if (change instanceof Updates.Teleport teleport && motion.pending(teleport.spot())) {
                    return matching;
                }
                int end = index + 1;
                // A rename typed against an inventory update sent at this pong count also yields a
                // copy with the name prepared, advanced through that change.
                if (reply instanceof MenuReply(Inventory.Rename rename)
                        && change instanceof Updates.InventoryUpdate
                        && pongs == batch.pingsAt(index)) {
                    for (State state : applied) {
                        State bound = state.copy();
                        bound.inventory.prepareClick(rename.name());
                        for (State next : bound.apply(batch, end)) {
                            if (!next.inventory.awaitsAction() && next.interaction.replied(swings)) {
                                matching.add(next);
                            }
                        }
                    }
                }
                // Copies are made once, before the first change, because betweenHandlers may
                // return the start state itself.
                if (!owned) {
                    applied = applied.stream()
                            .map(State::copy)
                            .toList();
                    owned = true;
                }
                applied = applied.stream()
                        .flatMap(state -> state.apply(batch, end).stream())
                        .toList();
                if (pongs == batch.pingsAt(index)) {
                    for (State state : applied) {
                        if (!state.awaitsReply()) continue;
                        State copy = state.copy();
                        if (reply.receivedBy(copy) && copy.interaction.replied(swings)) matching.add(copy);
                    }
                }
                // States still awaiting a reply after this change cannot move past it, so they are
                // dropped; the search ends once none remain.
                applied = applied.stream().filter(state -> !state.awaitsReply()).toList();
                if (applied.isEmpty()) break;
            }
            if (applied.isEmpty()) break;
            applied = betweenHandlers(applied, swings, callbacks);
        }
        return matching;
    }

    /**
     * Each inventory result resets inventoryMismatch, so it reflects only the latest action;
     * clicks carry their own reason.
     */
    private void inventoryResult(Inventory.Action action, StateDomain.Resolved<State> result) {
        inventoryMismatch = null;
        String reason = action instanceof Inventory.Click
                ? "inventory differs from the client click"
                : "inventory action does not match player state";
        if (result.failed()) inventoryMismatch = reason;
        pending(Verification.Owner.INVENTORY, reason, result.job());
        states = result.states();
        retire();
    }

    /**
     * When every state is concrete, retire gets the smallest consumed sequence, capped at the
     * confirmed one. Example: confirmed 7 with states at 5 and 9 passes 5.
     */
    void retire() {
        states.minimumIfConcrete(state -> state.updateSequence).ifPresent(consumed ->
                updates.retire(Math.min(updates.confirmed(), consumed)));
    }

    /**
     * Keeps the last reason recorded before close; records made after close are ignored.
     */
    private static final class Failure {
        private String message;
        private boolean closed;

        void record(String failure) {
            if (!closed) message = failure;
        }

        String close() {
            closed = true;
            return message;
        }
    }
}
