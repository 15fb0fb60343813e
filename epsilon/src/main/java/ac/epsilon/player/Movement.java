/*
 * Checks each client movement packet against a set of candidate simulated player states held in
 * player.states. tick builds a Transition from the packet and the inputs the client reported,
 * advances every candidate through one client tick, and keeps the candidates whose predicted
 * position and reports match the packet. teleported, vehicleMoved, riderSprinted, vehicleReplied
 * and tickEnded filter the same candidates against other client responses. Each check stores a
 * failure reason in mismatch (null on acceptance), registers its job through player.pending, and
 * most replace player.states with the survivors. When a spectator flies without physics and its
 * flying speed is unknown, heldSpeeds records per-tick controls and replays them once a position
 * arrives, to suggest the speeds held across those ticks.
 */
package ac.epsilon.player;

import ac.epsilon.session.Client;
import ac.epsilon.session.Motion;
import ac.epsilon.session.Profile;
import ac.epsilon.sim.AutoJump;
import ac.epsilon.sim.Body;
import ac.epsilon.sim.Collide;
import ac.epsilon.sim.Mth;
import ac.epsilon.sim.Tick;
import ac.epsilon.sim.Vec3;
import ac.epsilon.world.Blocks;
import ac.epsilon.world.WorldRules;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Movement {
    /**
     * In matches, a state whose positionReminder has reached this count must send its position
     * even if it barely moved; prepare counts up for unmounted states that control the camera, and
     * tick resets the count when a position arrives.
     */
    private static final int SEND_REMINDER = 20;
    /**
     * Returned by advance when the tick receipt does not match, and recorded by complete for
     * states whose receiptMatches is false.
     */
    private static final String BETWEEN_UPDATES
            = "movement between required server updates";
    /**
     * Used when no candidate survives and no specific failure or residual explains why, and as the
     * reason for undecided results left pending.
     */
    private static final String UNEXPLAINED = "no possible state permits this packet";
    /**
     * Look fields read while an item is in use; advance picks these per state, adding the head
     * angles to the rotation fields.
     */
    private static final Set<OwnLook.Field> NATIVE_LOOK = Set.of(
            OwnLook.Field.YAW, OwnLook.Field.PITCH, OwnLook.Field.OLD_YAW,
            OwnLook.Field.OLD_PITCH, OwnLook.Field.HEAD_YAW,
            OwnLook.Field.OLD_HEAD_YAW);
    /**
     * Look fields read by teleported for every state, and by advance for states not using an item.
     */
    private static final Set<OwnLook.Field> SOURCE_ROTATION = Set.of(
            OwnLook.Field.YAW, OwnLook.Field.PITCH, OwnLook.Field.OLD_YAW,
            OwnLook.Field.OLD_PITCH);

    private final Client client;
    private final Blocks blocks;
    private final AutoJump autoJump;
    private final Player player;
    /**
     * Incremented once per tick; it becomes Transition.tick and the tick index that HeldSpeeds
     * hints are keyed by.
     */
    private long validationSequence;
    /**
     * Known size of the state set as tick began; it starts present at zero.
     */
    private OptionalInt entering = OptionalInt.of(0);
    /**
     * Copied from the tick's Diagnostics: calls to calculate while diagnostics were open, and
     * states that repeated an earlier one in finishReport.
     */
    private long evaluations;
    private long duplicates;
    /**
     * Reason from the most recent check, or null when that check accepted the packet or left it
     * pending.
     */
    private String mismatch;

    public record Work(
            long sequence,
            OptionalInt entering,
            long evaluations,
            long duplicates,
            OptionalInt surviving) {
        /**
         * Convenience form that wraps both counts as present OptionalInt values.
         */
        public Work(
                long sequence,
                int entering,
                long evaluations,
                long duplicates,
                int surviving) {
            this(sequence, OptionalInt.of(entering), evaluations,
                    duplicates, OptionalInt.of(surviving));
        }
    }

    /**
     * surviving is read from player.states now, so it reflects any filtering done after the last
     * tick as well.
     */
    public Work work() {
        return new Work(validationSequence, entering, evaluations,
                duplicates, player.states.knownSize());
    }

    public Movement(Profile profile, Player player) {
        this.player = player;
        client = profile.client();
        // The AutoJump shares this Blocks instance, so both read block data through the same
        // client view.
        blocks = Blocks.of(profile.client());
        autoJump = new AutoJump(blocks);
    }

    public String mismatch() {
        return mismatch;
    }

    /**
     * Clears the held flight ticks so a replay cannot span a recreation.
     */
    void recreated() {
        mismatch = null;
        heldTicks.clear();
    }

    /**
     * Look variables read by the source rotation are materialized first. For each state the
     * between-handlers run, then update batches newer than the state are applied until the batch
     * containing this exact teleport spot; the teleport is accepted by states at the reported
     * position, with matching angles when unmounted, not owing a reply or inventory action, and
     * whose batch was complete with the pong count equal to the pings counted at that change.
     */
    public void teleported(
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time) {
        var spot = motion.accepted();
        var updates = player.updates.snapshot();
        var swings = player.swings();
        var callbacks = player.callbacks(time);
        var incoming = materializeLook(player.states,
                state -> SOURCE_ROTATION);
        var result = incoming.flatMapObserved(state -> {
            List<State> applied = Player.betweenHandlers(
                    List.of(state), swings, callbacks);
            // Stays false when no batch holds the spot, so every outcome then fails.
            boolean inOrder = false;
            update: for (var batch : updates.batches()) {
                // Batches at or before the first state's update sequence have already been applied
                // to it.
                if (batch.sequence() <= applied.getFirst().updateSequence) {
                    continue;
                }
                var changes = batch.changes();
                for (int i = applied.getFirst().updateIndex; i < changes.size(); i++) {
                    // The spot is compared by identity, so only the accepted spot object itself
                    // counts as this teleport.
                    if (!(changes.get(i) instanceof Updates.Teleport teleport)
                            || teleport.spot() != spot) {
                        continue;
                    }
                    // Applies changes up to and including the teleport, since end is exclusive.
                    applied = applyBatch(applied, batch, i + 1);
                    inOrder = batch.complete()
                            && pongs == batch.pingsAt(i);
                    break update;
                }
                // A batch without this teleport is applied whole; only a complete batch then runs
                // the between-handlers again.
                applied = applyBatch(applied, batch, changes.size());
                if (batch.complete()) {
                    applied = Player.betweenHandlers(
                            applied, swings, callbacks);
                }
            }
            var outcomes = new ArrayList<StateDomain.Outcome<State>>(
                    applied.size());
            for (var current : applied) {
                var body = current.body;
                // Mounted states skip the angle check, and an axis marked relative in the spot is
                // not compared.
                boolean anglesMatch = !current.entities.provenUnmounted()
                        || ((spot.relatives().has(RelativeFlag.YAW)
                        || body.yRot == motion.yaw())
                        && (spot.relatives().has(RelativeFlag.PITCH)
                        || body.xRot == motion.pitch()));
                // A state still waiting for a reply or an inventory action cannot accept the
                // teleport.
                boolean owes = current.awaitsReply()
                        || current.inventory.awaitsAction();
                boolean matches = body.x == motion.x()
                        && body.y == motion.y()
                        && body.z == motion.z()
                        && current.interaction.replied(swings) && anglesMatch
                        && inOrder && !owes;
                outcomes.add(new StateDomain.Outcome<>(current, matches));
            }
            return outcomes;
        }).resolve();
        String teleport = "teleport response does not match";
        mismatch = result.failed() ? teleport : null;
        player.pending(Verification.Owner.SIMULATION, teleport, result.job());
        // Surviving states snap to the reported position and angles so the next tick starts from
        // where the client says it is.
        player.states = result.states().map(state -> {
            var body = state.body;
            body.setPos(motion.x(), motion.y(), motion.z());
            state.entities.localMoved(body.x, body.y, body.z);
            body.sourceYaw(motion.yaw());
            body.sourcePitch(motion.pitch());
        });
    }

    /**
     * Each state consumes one owed vehicle move through moved() and matches only if the observed
     * move equals the one it owed; a state without owed reports fails. Rejected states are handed
     * to vehicleReported before being returned to onReject.
     */
    public void vehicleMoved(VehicleMove observed) {
        riderReport("vehicle move does not match the steered vehicle", state -> {
            var owed = state.riderReports;
            if (owed == null) {
                return false;
            }
            state.riderReports = owed.moved();
            return observed.equals(owed.move());
        }, state -> {
            state.worldRules.vehicleReported(state, observed);
            return List.of(state);
        });
    }

    /**
     * Clears the owed reports in every state. A state matches only when its vehicle move was
     * already consumed and it owes a sprint change equal to the reported one. Both null checks run
     * before the Boolean is unboxed for the comparison.
     */
    public void riderSprinted(boolean sprinting) {
        riderReport("sprint report does not match client input", state -> {
            var owed = state.riderReports;
            if (owed == null) {
                return false;
            }
            state.riderReports = null;
            return owed.move() == null && owed.sprinting() != null
                    && owed.sprinting() == sprinting;
        }, List::of);
    }

    /**
     * Checking is delegated to player.vehicleReplied; here only the reason and the pending job are
     * recorded, and player.states is left as it is.
     */
    public void vehicleReplied(
            VehicleMove observed,
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time) {
        var result = player.vehicleReplied(observed, motion, pongs, time);
        String reason = "vehicle move between ticks answers no server packet";
        mismatch = result.failed() ? reason : null;
        player.pending(Verification.Owner.SIMULATION, reason, result.job());
    }

    /**
     * When no state can still owe rider reports, the check is skipped. Otherwise a state passes
     * only if it owes nothing, and every state's owed reports are cleared.
     */
    public void tickEnded() {
        mismatch = null;
        if (player.states.exists(state -> state.riderReports != null)
                .advanceQuantum() == Relation.Answer.UNSAT) {
            return;
        }
        riderReport("steered vehicle move missing from the tick", state -> {
            boolean sent = state.riderReports == null;
            state.riderReports = null;
            return sent;
        }, List::of);
    }

    /**
     * Shared shape of the rider checks: consume both updates a state and decides whether it
     * matches; rejected gives the states kept for a state that fails.
     */
    private void riderReport(
            String reason,
            Predicate<State> consume,
            Function<State, List<State>> rejected) {
        var result = player.states
                .updateObserved(consume)
                .onReject(rejected)
                .resolve();
        mismatch = result.failed() ? reason : null;
        player.pending(Verification.Owner.SIMULATION, reason, result.job());
        player.states = result.states();
    }

    /**
     * Fans each state out into the states produced by applying the batch's changes before index
     * end. A single state returns apply's list directly, without building a new list.
     */
    private static List<State> applyBatch(
            List<State> states,
            Updates.Batch batch,
            int end) {
        if (states.size() == 1) {
            return states.getFirst().apply(batch, end);
        }
        var applied = new ArrayList<State>();
        for (var state : states) {
            for (var next : state.apply(batch, end)) {
                applied.add(next);
            }
        }
        return applied;
    }

    /**
     * Verification advances and the per-tick counters reset before advance runs, and the states
     * are retired before being moved.
     */
    public void tick(
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time) {
        player.verification().advance();
        validationSequence++;
        entering = player.states.knownSize();
        evaluations = 0;
        duplicates = 0;
        mismatch = null;
        mismatch = advance(motion, pongs, time);
        player.retire();
        // When a position arrives every survivor snaps to it, records it as the last sent position
        // and restarts the reminder count; for accepted states that send a position, matches
        // already required the exact position.
        if (motion.moving()) {
            player.states = player.states.map(state -> {
                state.body.setPos(motion.x(), motion.y(), motion.z());
                state.entities.localMoved(
                        state.body.x, state.body.y, state.body.z);
                state.sentPosition = new Vec3(
                        motion.x(), motion.y(), motion.z());
                state.positionReminder = 0;
            });
        }
    }

    private String advance(
            Motion.Frame motion,
            int pongs,
            AttackInput.Window time) {
        // With no candidates there is nothing to check the packet against.
        if (player.states.isEmpty()) {
            return "movement before login";
        }
        Player.Receipt receipt = player.tickReceipt(motion, pongs, time);
        var diagnostics = new Diagnostics();
        // Lists are copied so the transition keeps this tick's reported inputs even if the
        // player's lists change during resolution.
        var transition = new Transition(
                validationSequence, client, blocks, autoJump, motion,
                player.inputChange, List.copyOf(player.sprintChanges),
                List.copyOf(player.abilityChanges), player.glideStarts,
                List.copyOf(player.paddles), List.copyOf(player.ridingJumps),
                diagnostics);
        // A non-concrete domain is treated as if it may hold unknown flying speeds, without asking
        // it.
        boolean deferred = !receipt.states().isConcrete();
        boolean latentSpeed = deferred
                || receipt.states().exists(
                        state -> !state.body.flyingSpeed.isKnown())
                .advanceQuantum() == Relation.Answer.SAT;
        // Held speeds are only tracked while some state may hold an unknown speed; otherwise the
        // record is dropped.
        var held = latentSpeed
                ? heldSpeeds(receipt.states(), transition)
                : forgetHeldSpeeds();
        var incoming = materializeLook(receipt.states(),
                state -> state.inventory.usingItem()
                        ? NATIVE_LOOK : SOURCE_ROTATION);
        StateDomain.Observation<State> observation;
        // With latent speeds the tick is split so the speed can be chosen as a branch after
        // prepare and the flight split, preferring held-speed hints; otherwise each state is
        // advanced in one pass.
        if (latentSpeed) {
            var prepared = incoming.flatMap(transition::prepare)
                    .flatMap(transition::flightChoices);
            observation = prepared
                    .branchObserved(
                            transition::speeds,
                            transition::matchingSpeeds,
                            transition::finish)
                    .prefer(held);
        } else {
            observation = incoming.flatMapObserved(transition::advance);
        }
        // When the tick receipt does not match, takeExcluded is used instead of resolving the
        // observation.
        var result = receipt.matches()
                ? observation.resolve() : observation.takeExcluded();
        // Once closed, further calls through the transition leave the counters, failure and
        // residual untouched; calculated can be dropped because finishReport only touches it while
        // diagnostics are open.
        diagnostics.closed = true;
        diagnostics.calculated = null;
        evaluations = diagnostics.evaluations;
        duplicates = diagnostics.duplicates;
        // Only the latent-speed result is compacted.
        player.states = latentSpeed
                ? result.states().compact(16, 10_000L)
                : result.states();
        if (result.passed()) {
            return null;
        } else if (result.undecided()) {
            player.pending(Verification.Owner.SIMULATION,
                    UNEXPLAINED, result.job());
            return null;
        } else if (!receipt.matches()) {
            return BETWEEN_UPDATES;
        } else if (diagnostics.failure != null) {
            return diagnostics.failure;
        } else {
            Vec3 residual = diagnostics.residual;
            // %.17g prints enough digits to tell doubles apart; a difference of 0.1 prints as
            // 0.10000000000000001.
            return residual == null
                    ? UNEXPLAINED
                    : String.format(Locale.ROOT, "residual %.17g %.17g %.17g",
                            residual.x(), residual.y(), residual.z());
        }
    }

    // Controls of consecutive ticks flown without physics, replayed from the
    // recorded start to recover the speeds held across them.
    private final List<FlightInverse.Input> heldTicks = new ArrayList<>();
    /**
     * Position and velocity at the first held tick, and the tick number of that first entry, which
     * HeldSpeeds indexes from.
     */
    private FlightInverse.Start heldStart;
    private long heldFirstTick;

    /**
     * The first known state is the probe. Each call appends that state's controls; only when a
     * position arrives does FlightInverse reconstruct one speed per held tick, after which the
     * record is cleared whether or not a history was found.
     */
    private Relation.Hints heldSpeeds(
            StateDomain<State> states,
            Transition transition) {
        var probe = states.knownMember().orElse(null);
        if (probe == null || !Transition.fliesWithoutPhysics(probe)) {
            return forgetHeldSpeeds();
        }
        if (heldTicks.isEmpty()) {
            heldStart = Transition.start(probe.body);
            heldFirstTick = transition.tick();
        }
        heldTicks.add(transition.controls(probe));
        Motion.Frame motion = transition.motion();
        if (!motion.moving()) {
            // Without a position there is nothing to replay against yet, so ticks keep
            // accumulating.
            return Relation.Hints.NONE;
        }
        float[] history = FlightInverse.heldHistory(
                probe.body.flyingSpeed.scrolled().choices(), heldStart, heldTicks,
                new FlightInverse.Point(motion.x(), motion.y(), motion.z()));
        long first = heldFirstTick;
        heldTicks.clear();
        return history == null ? Relation.Hints.NONE
                : new Relation.Hints(List.of(new HeldSpeeds(first, history)));
    }

    private Relation.Hints forgetHeldSpeeds() {
        heldTicks.clear();
        return Relation.Hints.NONE;
    }

    private record HeldSpeeds(long firstTick, float[] speeds) implements Relation.Hint {
        /**
         * Index relative to the first held tick; for firstTick 40 and three speeds, tick 41 gives
         * speeds[1] and tick 43 gives null.
         */
        Float at(long tick) {
            long index = tick - firstTick;
            return index < 0 || index >= speeds.length ? null : speeds[(int) index];
        }
    }

    // Branches each state over the proposals of every unknown look variable
    // that the given fields read.
    private static StateDomain<State> materializeLook(
            StateDomain<State> states,
            Function<State, Set<OwnLook.Field>> reads) {
        // A concrete domain where no state's look has unknown reads among the given fields is
        // returned as is; any other domain goes through the branching loop.
        if (states.isConcrete() && states.exists(
                            state -> state.body.hasLook()
                                    && state.body.look().hasUnknownReads(reads.apply(state)))
                    .advanceQuantum() != Relation.Answer.SAT) {
            return states;
        }
        for (int index = 0; index < OwnLook.MAX_VARIABLES; index++) {
            // Copied to an effectively final local so the lambdas can capture it.
            int variable = index;
            // Branches only states whose look has this variable, has not fixed it, and reads it
            // through the fields chosen for that state.
            states = states.branchIf(state -> state.body.hasLook()
                            && variable < state.body.look().variableCount()
                            && !state.body.look().variableKnown(variable)
                            && state.body.look().readsVariable(
                            variable, reads.apply(state)),
                    state -> {
                        var look = state.body.look();
                        return new Relation.Choices<>() {
                            @Override
                            public long size() {
                                return look.variableProposals(variable);
                            }

                            @Override
                            public void apply(State next, long rank) {
                                // A rank that cannot be materialized gives an empty look, which
                                // the select below removes.
                                next.body.look(look.materializeVariable(variable, rank)
                                        .orElse(OwnLook.empty()));
                            }
                        };
                    })
                    .select(state -> !state.body.emptyLook());
        }
        return states;
    }

    // Without a reported rotation the last reported angles become the source;
    // a zero angle is bound as +0 and the -0 alternatives are branched alongside.
    static List<State> bindPrimitiveLook(State state, Motion.Frame motion) {
        var body = state.body;
        // Unloaded states, states without a local player, and unmounted states that do not control
        // the camera are left untouched.
        if (!state.loaded || !state.entities.hasLocalPlayer()
                || !state.entities.controlledCamera() && state.entities.provenUnmounted()) {
            return List.of(state);
        }
        if (motion.rotationReported()) {
            body.sourceYaw(motion.yaw());
            body.sourcePitch(motion.pitch());
            return List.of(state);
        }
        // Mounted states without a reported rotation keep their source angles.
        if (!state.entities.provenUnmounted()) {
            return List.of(state);
        }
        // The raw bits equal Integer.MIN_VALUE exactly when yRot is -0f.
        boolean negativeYaw = Float.floatToRawIntBits(body.yRot) == Integer.MIN_VALUE;
        float yaw = body.reports.yaw();
        float pitch = body.reports.pitch();
        // Since -0f == 0f, a zero report is stored as +0f.
        body.sourceYaw(yaw == 0f ? 0f : yaw);
        body.sourcePitch(pitch == 0f ? 0f : pitch);
        // A -0 yaw alternative is added only when the current yaw is -0, while a -0 pitch
        // alternative is added whenever the reported pitch is zero. For yaw 0, pitch 0 and yRot -0
        // this gives four states; for yaw 0, pitch 5 and yRot -0, two.
        if (yaw == 0f && negativeYaw) {
            var negative = state.copy();
            negative.body.sourceYaw(-0f);
            if (pitch != 0f) {
                return List.of(state, negative);
            }
            var negativePitch = state.copy();
            negativePitch.body.sourcePitch(-0f);
            var bothNegative = negative.copy();
            bothNegative.body.sourcePitch(-0f);
            return List.of(state, negative, negativePitch, bothNegative);
        }
        if (pitch != 0f) {
            return List.of(state);
        }
        var negativePitch = state.copy();
        negativePitch.body.sourcePitch(-0f);
        return List.of(state, negativePitch);
    }

    /**
     * Carries one tick's packet, the inputs the client reported for it and the shared diagnostics;
     * tick is the validation sequence.
     */
    private record Transition(
            long tick,
            Client client,
            Blocks blocks,
            AutoJump autoJump,
            Motion.Frame motion,
            Input inputChange,
            List<Boolean> sprintChanges,
            List<Boolean> abilityChanges,
            int glideStarts,
            List<Paddle> paddles,
            List<Integer> ridingJumps,
            Diagnostics diagnostics) {

        /**
         * Single-pass path. The front of the tick runs in prepare, which may add a sprint
         * alternative that gets its own world-rules tick; each is then evaluated, possibly
         * splitting again on a flight key press.
         */
        List<StateDomain.Outcome<State>> advance(State next) {
            var outcomes = new ArrayList<StateDomain.Outcome<State>>();
            WorldRules.Tick nativeTick = next.worldRules.tick(next);
            nativeTick.beforePlayer();
            if (!next.loaded || !nativeTick.localPlayerTicks()) {
                return withoutLocalTick(next, nativeTick);
            }
            var alternative = prepare(next, nativeTick);
            var input = input(next);
            evaluate(next, input, tick(next, input, nativeTick), nativeTick, outcomes);
            if (alternative != null) {
                nativeTick = alternative.worldRules.tick(alternative);
                evaluate(alternative, input, tick(alternative, input, nativeTick), nativeTick, outcomes);
            }
            return outcomes;
        }

        private Input input(State state) {
            // A reported input change takes effect this tick; otherwise the last sent input is
            // reused.
            return inputChange == null ? state.sentInput : inputChange;
        }

        private Tick tick(State state, Input input, WorldRules.Tick nativeTick) {
            // Entity collisions come from the native tick, and shift and leather boots feed the
            // collision setup.
            return new Tick(new Collide(state.world, blocks).player(state.body,
                    state.inventory.wearsLeatherBoots(), input.shift(),
                    nativeTick::entityCollisions), client, autoJump);
        }

        /**
         * Latent-speed path: runs the same front half as advance and returns the prepared state,
         * plus the sprint alternative when there is one.
         */
        List<State> prepare(State next) {
            WorldRules.Tick nativeTick = next.worldRules.tick(next);
            nativeTick.beforePlayer();
            if (!next.loaded || !nativeTick.localPlayerTicks()) {
                return List.of(next);
            }
            var alternative = prepare(next, nativeTick);
            return alternative == null
                    ? List.of(next) : List.of(next, alternative);
        }

        /**
         * Runs the client's tick steps in order up to the movement itself. secondaryUse is set
         * from the previous input for the interaction and item ticks, then from this tick's input
         * before movement begins. Returns the alternative from Sprinting.advance, or null when
         * there is none.
         */
        private State prepare(State next, WorldRules.Tick nativeTick) {
            var prediction = next.body;
            // A state not proven unmounted is predicted as a passenger.
            prediction.passenger = !next.entities.provenUnmounted();
            if (prediction.passenger) {
                prediction.jumpableVehicle = nativeTick.jumpableVehicle();
            }
            if (!prediction.passenger && next.entities.controlledCamera()) {
                next.positionReminder++;
            }
            prediction.controlledCamera = next.entities.controlledCamera();
            prediction.beginEntityTick();
            prediction.beginTick(
                    next.entities.localMode(next.interaction.uuid) == GameMode.SPECTATOR);
            prediction.underWater = prediction.eyeInWater;
            prediction.baseTick();
            nativeTick.updateWaterContact();
            nativeTick.updateSwimming();
            prediction.halveFallDistanceInLava();
            next.interaction.secondaryUse = next.input.shift();
            next.interaction.tick();
            // Use-tick drops are counted afresh after the interaction tick.
            next.interaction.useTickDrops = 0;
            next.inventory.tick(nativeTick::useItem);
            next.portalTransition();
            var input = input(next);
            next.interaction.secondaryUse = input.shift();
            var tick = tick(next, input, nativeTick);
            tick.begin(prediction, next.input, input, nativeTick);
            // Checkpoints the native tick after the movement begins.
            nativeTick.checkpoint();
            return Sprinting.advance(next, input);
        }

        /**
         * Finishes a prepared state once its speed is chosen; the flight split has already been
         * made by flightChoices, so only calculate runs here.
         */
        List<StateDomain.Outcome<State>> finish(State next) {
            WorldRules.Tick nativeTick = next.worldRules.tick(next);
            if (!next.loaded || !nativeTick.localPlayerTicks()) {
                return withoutLocalTick(next, nativeTick);
            }
            var outcomes = new ArrayList<StateDomain.Outcome<State>>();
            var input = input(next);
            calculate(next, input, tick(next, input, nativeTick), nativeTick, outcomes);
            return outcomes;
        }

        private List<State> flightChoices(State state) {
            // The flight key split is only considered for loaded states whose traversal reached
            // the local tick.
            if (!state.loaded || !state.entities.traversal.localTickReached()) {
                return List.of(state);
            }
            var alternative = flightAlternative(state, input(state));
            return alternative == null
                    ? List.of(state) : List.of(state, alternative);
        }

        /**
         * When the local player does not tick, the packet is accepted only if it carries no
         * movement packet and no input, sprint, ability, glide, riding-jump or paddle report
         * beyond what the state expects, and its receipt and use-tick drops match.
         */
        private List<StateDomain.Outcome<State>> withoutLocalTick(
                State next,
                WorldRules.Tick nativeTick) {
            // An unloaded state whose native tick still runs the local player begins its entity
            // tick, with passenger taken from the traversal.
            if (nativeTick.localPlayerTicks()) {
                next.body.passenger = next.entities.traversal.localRideTick();
                next.body.beginEntityTick();
            }
            if (motion.moving()) {
                next.body.setPos(motion.x(), motion.y(), motion.z());
            }
            nativeTick.playerMoved();
            nativeTick.afterPlayer();
            nativeTick.checkpoint();
            next.world.endTick();
            next.lookHeld = false;
            boolean dropsMatch = next.interaction.useTickDropsMatch();
            boolean matches = next.receiptMatches && dropsMatch
                    && !motion.hasMovementPacket()
                    && sprintChanges.isEmpty() && inputChange == null
                    && abilityChanges.isEmpty() && glideStarts == 0
                    && ridingJumps.isEmpty() && next.paddled.equals(paddles);
            next.paddled = List.of();
            if (!matches) {
                diagnostics.failure("movement without a ticking local player");
            }
            return List.of(new StateDomain.Outcome<>(next, matches));
        }

        private Tick.MovementInput movementInput(State state) {
            return Tick.movementInput(
                    state.body, input(state), state.body.attributes,
                    state.inventory.useSpeedMultiplier(), state.interaction.health);
        }

        /**
         * True only when the speed is unknown and this tick's flight reads it. Spectators fly if
         * they may; others toggle flight from the key change. The speed is read when the camera
         * holder presses exactly one of jump and shift, or when an unmounted airborne state has
         * accelerating input.
         */
        private boolean readsSpeed(State state) {
            var body = state.body;
            if (!state.loaded || !state.entities.traversal.localTickReached()
                    || body.flyingSpeed.isKnown()) {
                return false;
            }
            var input = input(state);
            boolean flying = body.flying;
            if (body.spectatorMode) {
                flying |= body.mayFly;
            } else if (body.togglesFlight(state.input, input)) {
                flying = !flying;
            }
            if (!flying) {
                return false;
            }
            return body.controlledCamera && input.jump() != input.shift()
                    || !body.passenger && !body.onGround && movementInput(state).accelerates();
        }

        Relation.Choices<State> speeds(State state) {
            // Without reduction every stored speed is a choice.
            return readsSpeed(state)
                    ? speedChoices(state.body.flyingSpeed.choices(), null, tick) : UNCHANGED;
        }

        /**
         * Like speeds, but for spectator flight without physics the choices are narrowed by
         * inverting the flight against the reported position, or against the last sent position
         * when none arrived.
         */
        Relation.Choices<State> matchingSpeeds(State state) {
            if (!readsSpeed(state)) {
                return UNCHANGED;
            }
            WheelSpeeds speeds = state.body.flyingSpeed.choices();
            List<Relation.Span> kept = null;
            if (invertsFlight(state)) {
                var start = start(state.body);
                var controls = controls(state);
                kept = motion.moving()
                        ? FlightInverse.reduce(speeds, start, controls,
                                new FlightInverse.Point(motion.x(), motion.y(), motion.z()))
                        : FlightInverse.silent(speeds, start, controls,
                                new FlightInverse.Point(state.sentPosition.x(),
                                        state.sentPosition.y(), state.sentPosition.z()));
            }
            return speedChoices(speeds, kept, tick);
        }

        static FlightInverse.Start start(Body body) {
            return new FlightInverse.Start(body.x, body.y, body.z, body.dx, body.dy, body.dz);
        }

        FlightInverse.Input controls(State state) {
            var body = state.body;
            var input = input(state);
            var movement = movementInput(state);
            // Sine and cosine are zero without acceleration; the vertical value is jump minus
            // shift, so jump alone gives 1 and both give 0.
            return new FlightInverse.Input(movement.x(), movement.z(),
                    movement.accelerates() ? body.movementSine() : 0F,
                    movement.accelerates() ? body.movementCosine() : 0F,
                    body.sprinting,
                    (input.jump() ? 1 : 0) - (input.shift() ? 1 : 0));
        }

        /**
         * Condition for tracking held speeds; unlike invertsFlight it does not require the body to
         * be off the ground.
         */
        static boolean fliesWithoutPhysics(State state) {
            var body = state.body;
            return body.noPhysics && body.spectatorMode
                    && (body.flying || body.mayFly)
                    && body.controlledCamera && state.entities.provenUnmounted();
        }

        private static boolean invertsFlight(State state) {
            var body = state.body;
            return body.noPhysics && body.spectatorMode && (body.flying || body.mayFly)
                    && !body.onGround && body.controlledCamera && state.entities.provenUnmounted();
        }

        // A single choice that leaves the state as it is.
        private static final Relation.Choices<State> UNCHANGED = new Relation.Choices<>() {
            @Override
            public long size() {
                return 1;
            }

            @Override
            public void apply(State state, long index) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
            }
        };

        /**
         * The choices are the spans laid end to end. For spans 2..4 and 7..7 the size is 4, and
         * index 3 maps to speed rank 7.
         */
        private static Relation.Choices<State> speedChoices(
                WheelSpeeds speeds,
                List<Relation.Span> reduced,
                long tick) {
            List<Relation.Span> spans = reduced == null
                    ? List.of(new Relation.Span(0, speeds.size() - 1)) : reduced;
            long count = 0;
            for (var span : spans) {
                count += span.size();
            }
            long size = count;
            return new Relation.Choices<>() {
                @Override
                public long size() {
                    return size;
                }

                @Override
                public List<Relation.Span> preferred(Relation.Hints hints) {
                    // The first hint whose speed falls inside a span wins. With the spans above, a
                    // held speed at rank 7 gives offset 3 + 7 - 7 = 3. A rank outside every span
                    // gives no preference from that hint.
                    for (var hint : hints.values()) {
                        Float speed = hint instanceof HeldSpeeds held
                                ? held.at(tick) : null;
                        if (speed == null) {
                            continue;
                        }
                        long rank = speeds.indexOf(speed);
                        long offset = 0;
                        for (var span : spans) {
                            if (span.low() <= rank && rank <= span.high()) {
                                long index = offset + rank - span.low();
                                return List.of(new Relation.Span(index, index));
                            }
                            offset += span.size();
                        }
                    }
                    return List.of();
                }

                @Override
                public void apply(State state, long index) {
                    if (index < 0 || index >= size) {
                        throw new IndexOutOfBoundsException();
                    }
                    for (var span : spans) {
                        long width = span.size();
                        if (index < width) {
                            state.body.flyingSpeed = FlightSpeed.known(
                                    speeds.at(span.low() + index));
                            return;
                        }
                        // Steps past this span's width to reach the next span.
                        index -= width;
                    }
                    // Unreachable while the bounds check and size agree with the spans.
                    throw new AssertionError();
                }
            };
        }

        private void evaluate(
                State next,
                Input input,
                Tick tick,
                WorldRules.Tick nativeTick,
                List<StateDomain.Outcome<State>> outcomes) {
            // The key-press copy must be made before calculate mutates next, and flightAlternative
            // also changes next's jump trigger.
            var keyPress = flightAlternative(next, input);
            calculate(next, input, tick, nativeTick, outcomes);
            if (keyPress != null) {
                var keyPressTick = keyPress.worldRules.tick(keyPress);
                calculate(keyPress, input, tick(keyPress, input, keyPressTick),
                        keyPressTick, outcomes);
            }
        }

        /**
         * Returns null unless flight may split. The copy models the key press with auto-jump
         * cleared and the low jump-trigger bit removed; the original gets a trigger value of 1
         * when no auto-jump is pending.
         */
        private static State flightAlternative(State next, Input input) {
            if (!next.body.flightMaySplit(next.input, input)) {
                return null;
            }
            var keyPress = next.copy();
            keyPress.body.autoJumpTime = 0;
            keyPress.body.jumpTriggerTimes &= ~1;
            if (next.body.autoJumpTime <= 0) {
                next.body.jumpTriggerTimes = 1;
            }
            return keyPress;
        }

        private void calculate(
                State next,
                Input input,
                Tick tick,
                WorldRules.Tick nativeTick,
                List<StateDomain.Outcome<State>> outcomes) {
            var prediction = next.body;
            if (!diagnostics.closed) {
                diagnostics.evaluations++;
            }
            // Checked before the movement runs, since it reads the auto-jump timer.
            boolean screenKeys = screenKeys(next, input);
            var sent = tick.run(prediction, next.input, input,
                    prediction.attributes, next.inventory.useSpeedMultiplier(),
                    next.interaction.health, next.interaction.effects,
                    next.inventory.wearsLeatherBoots(),
                    next.inventory::hasGlider, nativeTick);
            var completed = prediction.completedLook();
            // Without a completed look the state is finished as is.
            if (completed == null) {
                complete(next, input, sent, nativeTick, screenKeys, outcomes);
                return;
            }
            nativeTick.checkpoint();
            var branches = new ArrayList<State>(completed.size());
            for (int index = 0; index < completed.size(); index++) {
                // The first branch reuses the state and its native tick; the others are copies,
                // each with its own world-rules tick.
                branches.add(index == 0 ? next : next.copy());
            }
            for (int index = 0; index < branches.size(); index++) {
                var branch = branches.get(index);
                branch.body.look(completed.get(index));
                complete(branch, input, sent,
                        index == 0 ? nativeTick : branch.worldRules.tick(branch),
                        screenKeys, outcomes);
            }
        }

        private boolean screenKeys(State state, Input input) {
            if (!state.inventory.containerScreen()) {
                return true;
            }
            boolean debugModifier = client.debugModifierSetsKeysUnderScreens();
            // Bit 0x40 of the input flags is removed before the screen check, and 16 is passed
            // while an auto-jump is pending.
            int keys = input.flags() & ~0x40;
            return state.inventory.acceptScreenKeys(keys,
                    state.body.autoJumpTime > 0 ? 16 : 0, debugModifier);
        }

        /**
         * Records the sent input, sprint and attack state, checks the position and reports against
         * the packet, and adds one outcome for the state.
         */
        private void complete(
                State next,
                Input input,
                Tick.Sent sent,
                WorldRules.Tick nativeTick,
                boolean screenKeys,
                List<StateDomain.Outcome<State>> outcomes) {
            var prediction = next.body;
            // With no reported change the input counts as changed; a reported change equal to the
            // last sent input fails below.
            boolean inputChanged = inputChange == null
                    || !inputChange.equals(next.sentInput);
            next.input = input;
            next.sentInput = input;
            next.interaction.attackTicks++;
            String held = next.inventory.mainHand().type().getName().toString();
            // The attack counter restarts when the main-hand item type differs from last tick.
            if (!held.equals(next.interaction.attackItem)) {
                next.interaction.attackTicks = 0;
            }
            next.interaction.attackItem = held;
            boolean sprintMatches;
            // Unmounted states check sprint reports directly. Passengers must report no sprint
            // change and instead owe a vehicle move, with sprinting null when it is unchanged.
            if (!prediction.passenger) {
                sprintMatches = Sprinting.reportsMatch(
                        next.sentSprinting, prediction.sprinting, sprintChanges);
                next.sentSprinting = prediction.sprinting;
            } else {
                sprintMatches = sprintChanges.isEmpty();
                VehicleMove vehicleMove = nativeTick.vehicleMove();
                if (vehicleMove != null) {
                    next.riderReports = new RiderReports(vehicleMove,
                            next.sentSprinting == prediction.sprinting
                                    ? null : prediction.sprinting);
                    next.sentSprinting = prediction.sprinting;
                }
            }
            boolean movementMatches = matches(next, motion);
            // Keeps the smallest miss over all states as the residual advance reports.
            if (!movementMatches && motion.moving() && !diagnostics.closed) {
                Vec3 difference = new Vec3(
                        motion.x() - prediction.x,
                        motion.y() - prediction.y,
                        motion.z() - prediction.z);
                double distanceSquared = difference.lengthSquared();
                if (distanceSquared < diagnostics.nearestDistanceSquared) {
                    diagnostics.nearestDistanceSquared = distanceSquared;
                    diagnostics.residual = difference;
                }
            }
            boolean reportsMatch = true;
            boolean dropsMatch = next.interaction.useTickDropsMatch();
            boolean frozen = next.inventory.containerScreen()
                    && !prediction.passenger && !next.body.sleeping;
            // Fails only when the container screen held the look last tick and still does, and a
            // rotation arrived.
            boolean lookTurned = next.lookHeld && frozen && motion.rotationReported();
            next.lookHeld = frozen;
            // Only the first failing check per state is recorded, and across states the last
            // recorded reason is the one advance can return.
            if (!next.receiptMatches) {
                diagnostics.failure(BETWEEN_UPDATES);
                reportsMatch = false;
            } else if (!next.paddled.equals(paddles)) {
                diagnostics.failure("boat paddles do not match client input");
                reportsMatch = false;
            } else if (!sent.abilities().equals(abilityChanges)) {
                diagnostics.failure("flight toggle does not match client input");
                reportsMatch = false;
            } else if (glideStarts != (sent.startedGliding() ? 1 : 0)) {
                diagnostics.failure("glide start does not match client input");
                reportsMatch = false;
            } else if (!sent.ridingJumps().equals(ridingJumps)) {
                diagnostics.failure("riding jump does not match client input");
                reportsMatch = false;
            } else if (!sprintMatches) {
                diagnostics.failure("sprint report does not match client input");
                reportsMatch = false;
            } else if (!inputChanged) {
                diagnostics.failure("player input repeats the last one sent");
                reportsMatch = false;
            } else if (!dropsMatch) {
                diagnostics.failure("use tick drop swing does not match the model's item use");
                reportsMatch = false;
            } else if (!screenKeys) {
                diagnostics.failure("movement keys while a container screen is up");
                reportsMatch = false;
            } else if (lookTurned) {
                diagnostics.failure("look turned while a container screen held the mouse");
                reportsMatch = false;
            }
            next.paddled = List.of();
            finishReport(next, nativeTick);
            boolean accepted = reportsMatch && movementMatches;
            outcomes.add(new StateDomain.Outcome<>(next, accepted));
        }

        private void finishReport(State next, WorldRules.Tick nativeTick) {
            next.body.movementReported();
            if (motion.moving()) {
                next.body.setPos(motion.x(), motion.y(), motion.z());
            }
            nativeTick.playerMoved();
            nativeTick.afterPlayer();
            nativeTick.checkpoint();
            next.world.endTick();
            // A state equal to one already finished this tick counts as a duplicate.
            if (!diagnostics.closed && !diagnostics.calculated.add(next)) {
                diagnostics.duplicates++;
            }
        }
    }

    // Per-tick bookkeeping; nothing more is recorded once the tick is closed.
    private static final class Diagnostics {
        private boolean closed;
        private Candidates calculated = new Candidates();
        private long evaluations;
        private long duplicates;
        private String failure;
        private Vec3 residual;
        /**
         * Starts at the largest double so the first miss is always recorded.
         */
        private double nearestDistanceSquared = Double.MAX_VALUE;

        void failure(String reason) {
            if (!closed) {
                failure = reason;
            }
        }
    }

    /**
     * Decides whether the predicted state would send exactly this packet.
     */
    private static boolean matches(State state, Motion.Frame motion) {
        var prediction = state.body;
        // An unmounted state that does not control the camera must send nothing.
        if (!prediction.passenger && !state.entities.controlledCamera()) {
            return !motion.hasMovementPacket();
        }
        if (motion.hasMovementPacket()
                && (prediction.onGround != motion.onGround()
                || prediction.horizontalCollision != motion.horizontalCollision())) {
            return false;
        }
        // A passenger must send a rotation-only movement packet.
        if (prediction.passenger) {
            return motion.hasMovementPacket()
                    && motion.rotationReported()
                    && !motion.moving();
        }
        // The position is sent when the squared move since the last sent position exceeds 4e-8,
        // that is about 0.0002 blocks, or when the reminder count is due; a move of 0.0001 on x
        // gives 1e-8 and is not sent.
        boolean sends = Mth.lengthSquared(
                prediction.x - state.sentPosition.x(),
                prediction.y - state.sentPosition.y(),
                prediction.z - state.sentPosition.z()) > 4e-8
                || state.positionReminder >= SEND_REMINDER;
        if (sends != motion.moving()) {
            return false;
        }
        if (sends && (prediction.x != motion.x()
                || prediction.y != motion.y()
                || prediction.z != motion.z())) {
            return false;
        }
        boolean rotates = prediction.reports.rotates(prediction.yRot, prediction.xRot);
        // The expected kind follows from sending, rotating and status changes, and must equal the
        // kind the packet shows.
        var expected = MovementReports.kind(sends, rotates,
                prediction.reports.statusChanges(
                        prediction.onGround, prediction.horizontalCollision));
        var observed = motion.moving()
                ? (motion.rotationReported()
                ? MovementReports.Kind.POSITION_ROTATION
                : MovementReports.Kind.POSITION)
                : (motion.rotationReported()
                ? MovementReports.Kind.ROTATION
                : motion.hasMovementPacket()
                ? MovementReports.Kind.STATUS : MovementReports.Kind.NONE);
        return expected == observed;
    }
}
