/*
 * Keeps a set of candidate player states either as a deduplicated list of complete states or as a
 * symbolic Relation history, and the constructor rejects having both or neither. Domains are
 * single-use: each transforming call marks the receiver consumed and returns a fresh domain, so a
 * domain needed on two paths must be forked first. A list is deduplicated with the ownership's
 * unique after changes that can make states equal, while a history is extended by the relation's
 * own change, flatMap, branch, select, union or compact steps. A cached presence answer records
 * whether the set is known non-empty, known empty or still undecided. Observations pair a
 * calculated domain with a matching subset and an existence query, and take turns that answer into
 * a pass, a fail or a pending recovery relation that a Pending job settles later.
 */
package ac.epsilon.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Player-state domain with direct complete-state operations and symbolic fallback. */
public final class StateDomain<S> {
    /**
     * Supplies copy and the other state operations, plus unique, which collapses equal states in a
     * list of two or more.
     */
    public interface Ownership<S> extends Relation.StateOps<S> {
        List<S> unique(List<S> states);
    }

    /**
     * One result of a calculation: the produced state and whether it counts as a match; the state
     * may not be null.
     */
    public record Outcome<S>(S state, boolean matches) {
        public Outcome {
            Objects.requireNonNull(state);
        }
    }

    /**
     * Compared by identity: union and observe reject a domain built with a different ops instance.
     */
    private final Ownership<S> ops;
    /**
     * Unmodifiable and free of duplicates when built; null when the domain is symbolic.
     */
    private final List<S> concrete;
    private final Relation<S> history;
    /**
     * PENDING while only a history exists, UNSAT for an empty list, SAT for a non-empty one; some
     * derived domains copy it from their source instead.
     */
    private Relation.Answer presence;
    /**
     * Once set, alive makes every further query or transformation on this instance throw.
     */
    private boolean consumed;

    private StateDomain(Ownership<S> ops, List<S> concrete, Relation<S> history) {
        this.ops = Objects.requireNonNull(ops);
        this.concrete = concrete;
        this.history = history;
        // Compares the two nullness tests, so both-null and both-set are rejected alike.
        if (concrete == null == (history == null)) throw new IllegalArgumentException("one candidate representation required");
        presence = concrete == null ? Relation.Answer.PENDING : concrete.isEmpty() ? Relation.Answer.UNSAT : Relation.Answer.SAT;
    }

    /**
     * The domain takes the states as its own; duplicates are collapsed and the list is copied, but
     * the states themselves are not.
     */
    public static <S> StateDomain<S> takeOwned(Ownership<S> ops, List<S> states) {
        return concrete(ops, states);
    }

    public static <S> StateDomain<S> empty(Ownership<S> ops) {
        return new StateDomain<>(ops, List.of(), null);
    }

    private static <S> StateDomain<S> concrete(Ownership<S> ops, List<S> values) {
        // Lists of zero or one element cannot hold duplicates, so unique is skipped.
        List<S> unique = values.size() < 2 ? values : ops.unique(values);
        return new StateDomain<>(ops, List.copyOf(unique), null);
    }

    private static <S> StateDomain<S> deferred(Ownership<S> ops, Relation<S> history) {
        return new StateDomain<>(ops, null, history);
    }

    /**
     * Used where a step cannot change emptiness, so a settled SAT or UNSAT carries over.
     */
    private StateDomain<S> deferredPreservingPresence(Relation<S> next) {
        StateDomain<S> result = deferred(ops, next);
        result.presence = presence;
        return result;
    }

    private void alive() {
        if (consumed) throw new IllegalStateException("candidate domain was consumed; fork before branching");
    }

    private void consume() {
        alive();
        consumed = true;
    }

    public boolean isConcrete() {
        alive();
        return concrete != null;
    }

    public OptionalInt knownSize() {
        alive();
        return concrete == null ? OptionalInt.empty() : OptionalInt.of(concrete.size());
    }

    public Optional<S> knownMember() {
        alive();
        // Returns a copy so the caller cannot alter a state the domain still holds.
        if (concrete != null) return concrete.isEmpty() ? Optional.empty() : Optional.of(ops.copy(concrete.getFirst()));
        // For a history only a member the relation has already proven is returned, so this may be
        // empty even for a non-empty set.
        return history.provenMember();
    }

    /**
     * Does not consume. A concrete fork deep-copies every state so later in-place updates on one
     * side stay there; a deferred fork shares the same history object.
     */
    public StateDomain<S> fork() {
        alive();
        if (concrete == null) return deferredPreservingPresence(history);
        List<S> copies = new ArrayList<>(concrete.size());
        // Copies of an already unique list stay unique, so the constructor is called without
        // unique.
        for (S state : concrete) copies.add(ops.copy(state));
        return new StateDomain<>(ops, List.copyOf(copies), null);
    }

    /**
     * Does not consume; the copies are independent of later in-place updates to this domain.
     */
    public Optional<List<S>> concreteSnapshot() {
        alive();
        if (concrete == null) return Optional.empty();
        List<S> copies = new ArrayList<>(concrete.size());
        for (S state : concrete) copies.add(ops.copy(state));
        return Optional.of(List.copyOf(copies));
    }

    private Relation<S> transfer() {
        consume();
        return ownedHistory();
    }

    /**
     * Hands the list itself to a new relation, so callers consume the receiver before using the
     * result.
     */
    private Relation<S> ownedHistory() {
        return history != null ? history : Relation.takeOwned(ops, concrete);
    }

    public StateDomain<S> map(Consumer<S> update) {
        consume();
        // Presence is kept because changing each state neither adds nor removes states.
        if (concrete == null) return deferredPreservingPresence(history.change(update));
        // Updates happen in place and may make states equal, so the list is deduplicated again;
        // three states of which two converge leave two.
        for (S state : concrete) update.accept(state);
        return concrete(ops, concrete);
    }

    public StateDomain<S> flatMap(Function<S, List<S>> update) {
        consume();
        // Presence is not kept, since a state may expand to no states.
        if (concrete == null) return deferred(ops, history.flatMap(update));
        if (concrete.isEmpty()) return empty(ops);
        // A single state skips the intermediate list; its result is deduplicated directly.
        if (concrete.size() == 1) return concrete(ops, update.apply(concrete.getFirst()));
        List<S> next = new ArrayList<>();
        for (S state : concrete) next.addAll(update.apply(state));
        return concrete(ops, next);
    }

    /**
     * Only a list is rewritten and then deduplicated; a deferred domain is moved unchanged and the
     * function is never called.
     */
    public StateDomain<S> optimizeConcrete(Function<List<S>, List<S>> optimize) {
        consume();
        return concrete == null ? moved() : concrete(ops, optimize.apply(concrete));
    }

    /**
     * Does not consume; values 7, 3 and 5 give 3, while a deferred or empty domain gives empty.
     */
    public OptionalInt minimumIfConcrete(ToIntFunction<S> value) {
        alive();
        if (concrete == null || concrete.isEmpty()) return OptionalInt.empty();
        int minimum = Integer.MAX_VALUE;
        for (S state : concrete) minimum = Math.min(minimum, value.applyAsInt(state));
        return OptionalInt.of(minimum);
    }

    public StateDomain<S> branchIf(Predicate<S> eligible, Function<S, Relation.Choices<S>> alternatives) {
        alive();
        // With no eligible state in a list, branching would change nothing, so the states move
        // over still concrete.
        if (concrete != null && concrete.stream().noneMatch(eligible)) {
            consume();
            return moved();
        }
        consume();
        // Otherwise even a list is turned into a relation and branched symbolically.
        return deferred(ops, ownedHistory().branchIf(eligible, alternatives));
    }

    public StateDomain<S> branch(Function<S, Relation.Choices<S>> alternatives) {
        consume();
        // An empty list stays concrete and empty rather than building a relation.
        if (concrete != null && concrete.isEmpty()) return empty(ops);
        return deferred(ops, ownedHistory().branch(alternatives));
    }

    /** Read-only selector. */
    public StateDomain<S> select(Predicate<S> readOnly) {
        // A deferred result starts PENDING because filtering can empty the set.
        consume();
        if (concrete == null) return deferred(ops, history.select(readOnly));
        List<S> kept = new ArrayList<>();
        // Kept states are a subset of a unique list, so no deduplication is needed, and presence
        // is recomputed from the kept list.
        for (S state : concrete) if (readOnly.test(state)) kept.add(state);
        return new StateDomain<>(ops, List.copyOf(kept), null);
    }

    /**
     * Consumes both domains; passing the receiver itself is rejected.
     */
    public StateDomain<S> union(StateDomain<S> other) {
        if (other == this) throw new IllegalArgumentException("fork before using a domain twice");
        alive();
        other.alive();
        if (ops != other.ops) throw new IllegalArgumentException("different candidate ownership");
        consume();
        other.consume();
        // An empty side adds nothing, so the other side moves over with its own representation and
        // presence.
        if (concrete != null && concrete.isEmpty()) return other.moved();
        if (other.concrete != null && other.concrete.isEmpty()) return moved();
        // Two lists are concatenated and deduplicated, e.g. {a,b} and {b,c} give {a,b,c}.
        if (concrete != null && other.concrete != null) {
            List<S> joined = new ArrayList<>(concrete.size() + other.concrete.size());
            joined.addAll(concrete);
            joined.addAll(other.concrete);
            return concrete(ops, joined);
        }
        StateDomain<S> joined = deferred(ops, ownedHistory().union(other.ownedHistory()));
        // SAT if either side is SAT, UNSAT only if both are; a non-empty list joined with an
        // undecided history is therefore SAT, otherwise PENDING remains.
        if (presence == Relation.Answer.SAT || other.presence == Relation.Answer.SAT) joined.presence = Relation.Answer.SAT;
        else if (presence == Relation.Answer.UNSAT && other.presence == Relation.Answer.UNSAT) joined.presence = Relation.Answer.UNSAT;
        return joined;
    }

    /**
     * Gives the same list or history and presence to a new instance after the receiver was
     * consumed, so the data goes on under a live handle.
     */
    private StateDomain<S> moved() {
        StateDomain<S> moved = new StateDomain<>(ops, concrete, history);
        moved.presence = presence;
        return moved;
    }

    public Observation<S> observe(Predicate<S> readOnly) {
        consume();
        // Both parts share the history; the matching answer is left to a search started by the
        // Observation constructor.
        if (concrete == null) {
            return new Observation<>(deferredPreservingPresence(history), deferred(ops, history.select(readOnly)), null);
        }
        List<S> kept = new ArrayList<>();
        for (S state : concrete) if (readOnly.test(state)) kept.add(state);
        // For a list the answer is known at once: SAT if any state passed, UNSAT if none did.
        return immediate(concrete, kept);
    }

    /**
     * A separately built domain becomes the matching part; its settled presence becomes the known
     * answer, while PENDING leaves it to a search.
     */
    public Observation<S> observe(StateDomain<S> matching) {
        if (matching == this) throw new IllegalArgumentException("fork before observing a domain twice");
        alive();
        matching.alive();
        if (ops != matching.ops) throw new IllegalArgumentException("different candidate ownership");
        consume();
        matching.consume();
        Relation.Answer known = matching.presence == Relation.Answer.PENDING ? null : matching.presence;
        return new Observation<>(moved(), matching.moved(), known);
    }

    /** Retains the calculated states and their matching subset. */
    public Observation<S> updateObserved(Predicate<S> calculateAndMatch) {
        // The predicate both updates a state and decides whether it matches.
        consume();
        if (concrete == null) {
            // For a history the predicate is given to two derivations, an in-place change whose
            // boolean is ignored and a filter.
            Relation<S> calculated = history.change(state -> calculateAndMatch.test(state));
            Relation<S> matching = history.flatMap(state -> calculateAndMatch.test(state) ? List.of(state) : List.of());
            return new Observation<>(deferredPreservingPresence(calculated), deferred(ops, matching), null);
        }
        List<S> kept = new ArrayList<>();
        // A list is updated and tested in one pass, and immediate deduplicates both lists.
        for (S state : concrete) if (calculateAndMatch.test(state)) kept.add(state);
        return immediate(concrete, kept);
    }

    public Observation<S> flatMapObserved(Function<S, List<Outcome<S>>> calculate) {
        consume();
        if (concrete == null) {
            // Each state's outcomes are computed by two separate flatMaps, one keeping every state
            // and one only the matches.
            Relation<S> calculated = history.flatMap(state -> {
                List<S> values = new ArrayList<>();
                for (Outcome<S> outcome : calculate.apply(state)) values.add(outcome.state);
                return values;
            });
            Relation<S> matching = history.flatMap(state -> {
                List<S> matches = new ArrayList<>();
                for (Outcome<S> outcome : calculate.apply(state)) if (outcome.matches) matches.add(outcome.state);
                return matches;
            });
            return new Observation<>(deferred(ops, calculated), deferred(ops, matching), null);
        }
        List<S> all = new ArrayList<>();
        List<S> kept = new ArrayList<>();
        // A state giving (x, match) and (y, no match) adds x and y to all and only x to kept.
        for (S state : concrete) for (Outcome<S> result : calculate.apply(state)) {
            all.add(result.state);
            if (result.matches) kept.add(result.state);
        }
        return immediate(all, kept);
    }

    /** Transfers the domain once; the calculated view stays lazy. */
    public Observation<S> flatMapObserved(Function<S, List<S>> calculate, Function<S, List<S>> matching) {
        // The parent relation is built once, and the calculated part is always deferred, even for
        // a list.
        consume();
        Relation<S> parent = ownedHistory();
        StateDomain<S> fallback = deferred(ops, parent.flatMap(calculate));
        if (concrete == null) return new Observation<>(fallback, deferred(ops, parent.flatMap(matching)), null);
        List<S> kept = new ArrayList<>();
        // Matching works on copies because the listed states now also belong to the parent
        // relation behind the lazy calculated view.
        for (S state : concrete) kept.addAll(matching.apply(ops.copy(state)));
        return new Observation<>(fallback, concrete(ops, kept), kept.isEmpty() ? Relation.Answer.UNSAT : Relation.Answer.SAT);
    }

    /**
     * Both parts are symbolic: the parent is branched once with all alternatives and once with
     * matching ones, and each result is expanded by calculate, keeping every outcome or only
     * matching outcomes.
     */
    public Observation<S> branchObserved(
            Function<S, Relation.Choices<S>> alternatives,
            Function<S, Relation.Choices<S>> matchingAlternatives,
            Function<S, List<Outcome<S>>> calculate) {
        consume();
        Relation<S> parent = ownedHistory();
        Relation<S> all = parent.branch(alternatives).flatMap(state -> calculate.apply(state).stream().map(Outcome::state).toList());
        Relation<S> matching = parent.branch(matchingAlternatives).flatMap(state -> calculate.apply(state).stream()
                .filter(Outcome::matches).map(Outcome::state).toList());
        return new Observation<>(deferred(ops, all), deferred(ops, matching), null);
    }

    /**
     * Deduplicates both lists and fixes the answer by whether any state matched.
     */
    private Observation<S> immediate(List<S> all, List<S> kept) {
        return new Observation<>(concrete(ops, all), concrete(ops, kept),
                kept.isEmpty() ? Relation.Answer.UNSAT : Relation.Answer.SAT);
    }

    public Existence exists(Predicate<S> readOnly) {
        return exists(readOnly, Relation.Hints.NONE);
    }

    /**
     * Does not consume. A list is scanned until the first passing state for an immediate SAT or
     * UNSAT; a history gives an undecided Existence searching the filtered relation with the
     * hints.
     */
    public Existence exists(Predicate<S> readOnly, Relation.Hints hints) {
        alive();
        if (concrete != null) {
            for (S state : concrete) if (readOnly.test(state)) return new Existence(Relation.Answer.SAT, null);
            return new Existence(Relation.Answer.UNSAT, null);
        }
        return new Existence(null, history.select(readOnly).search(hints));
    }

    public Existence exists() {
        return exists(Relation.Hints.NONE);
    }

    /**
     * A settled presence answers directly, so a concrete domain never starts a search.
     */
    public Existence exists(Relation.Hints hints) {
        alive();
        return presence != Relation.Answer.PENDING ? new Existence(presence, null) : new Existence(null, history.search(hints));
    }

    /**
     * Runs one search quantum and caches a settled answer in presence so later calls skip the
     * search; PENDING counts as not empty.
     */
    public boolean isEmpty() {
        Relation.Answer answer = exists().advanceQuantum();
        if (answer != Relation.Answer.PENDING) presence = answer;
        return answer == Relation.Answer.UNSAT;
    }

    /**
     * A list is moved unchanged.
     */
    public StateDomain<S> compact(int maximumStates, long work) {
        alive();
        if (concrete != null) {
            consume();
            return moved();
        }
        Relation.Compaction<S> compact = history.compact(maximumStates);
        // Work is spent once; the history becomes a list only if compaction finished with a new
        // owner, whose states are read in cursor steps of 65_536 work each and deduplicated.
        compact.advance(work);
        consume();
        if (compact.finished() && compact.owner() != history) {
            Relation.Cursor<S> cursor = compact.owner().cursor();
            List<S> values = new ArrayList<>();
            while (!cursor.exhausted()) {
                if (cursor.advance(65_536L)) values.add(cursor.take());
            }
            return concrete(ops, values);
        }
        // Otherwise the domain moves on with its original history.
        return moved();
    }

    /**
     * Holds a settled answer or a search; once the answer leaves PENDING, advance does no further
     * work.
     */
    public static final class Existence {
        private Relation.Answer answer;
        private final Relation.Search<?> query;

        private Existence(Relation.Answer answer, Relation.Search<?> query) {
            this.answer = answer == null ? Relation.Answer.PENDING : answer;
            this.query = query;
        }

        public Relation.Answer answer() {
            return answer;
        }

        public long work() {
            // Zero when the answer was known from the start.
            return query == null ? 0L : query.work();
        }

        public Relation.Answer advance(long work) {
            if (answer == Relation.Answer.PENDING) answer = query.advance(work);
            return answer;
        }

        public Relation.Answer advanceQuantum() {
            if (answer == Relation.Answer.PENDING) answer = query.advanceQuantum();
            return answer;
        }
    }

    public enum Verdict {
        PASS,
        FAIL,
        PENDING
    }

    /**
     * Holds the calculated and matching domains until a single take, with the existence of
     * matches, the hints that built it and an optional rejection step.
     */
    public static final class Observation<S> {
        private StateDomain<S> calculated;
        private StateDomain<S> matching;
        private final Existence existence;
        private final Relation.Hints hints;
        private final Function<S, List<S>> rejection;

        private Observation(StateDomain<S> calculated, StateDomain<S> matching, Relation.Answer known) {
            this(calculated, matching, known, Relation.Hints.NONE, null);
        }

        private Observation(
                StateDomain<S> calculated,
                StateDomain<S> matching,
                Relation.Answer known,
                Relation.Hints hints,
                Function<S, List<S>> rejection) {
            this.calculated = calculated;
            this.matching = matching;
            this.hints = hints;
            this.rejection = rejection;
            // Without a known answer a search over the matching domain starts here, so that domain
            // must still be live.
            this.existence = known == null ? matching.exists(hints) : new Existence(known, null);
        }

        /**
         * Moves both domains into a new observation and clears this one, which then throws on
         * later use.
         */
        private Observation<S> replaced(
                StateDomain<S> matching, Relation.Hints hints, Function<S, List<S>> rejection, boolean keepAnswer) {
            if (calculated == null) throw new IllegalStateException("observation already consumed");
            // A settled answer is carried over only when the caller says the change cannot alter
            // it.
            Relation.Answer known = keepAnswer && existence.answer() != Relation.Answer.PENDING ? existence.answer() : null;
            Observation<S> next = new Observation<>(calculated, matching, known, hints, rejection);
            calculated = null;
            this.matching = null;
            return next;
        }

        /** Adjusts only the current matching decomposition. */
        public Observation<S> prefer(Relation.Hints hints) {
            // Hints shape a search not yet run, so the call is refused once any work was spent.
            if (existence.work() != 0) throw new IllegalStateException("set hints before querying");
            return replaced(matching, Objects.requireNonNull(hints), rejection, true);
        }

        /** Adds exact states after observation without changing the calculated domain. */
        public Observation<S> including(StateDomain<S> alternatives) {
            if (calculated == null) throw new IllegalStateException("observation already consumed");
            // The answer is recomputed because added states can turn an empty match into a
            // non-empty one.
            return replaced(matching.union(alternatives), hints, rejection, false);
        }

        /** Chains an action applied to the calculated domain when the observation is rejected. */
        public Observation<S> onReject(Function<S, List<S>> action) {
            Objects.requireNonNull(action);
            var previous = rejection;
            return replaced(
                    matching,
                    hints,
                    previous == null ? action : state -> {
                        List<S> next = new ArrayList<>();
                        for (S first : previous.apply(state)) next.addAll(action.apply(first));
                        return next;
                    },
                    true);
        }

        public Existence existence() {
            return existence;
        }

        public Resolved<S> take() {
            if (calculated == null) throw new IllegalStateException("observation already consumed");
            Relation.Answer answer = existence.answer();
            Resolved<S> result;
            if (answer == Relation.Answer.SAT) {
                // On SAT the matching domain is returned marked SAT, a symbolic history retains
                // its checkpoint and the calculated domain is discarded.
                matching.presence = Relation.Answer.SAT;
                if (matching.history != null) matching.history.retainCheckpoint();
                calculated.consume();
                result = new Resolved<>(matching, Verdict.PASS, null);
            } else if (answer == Relation.Answer.UNSAT) {
                // On UNSAT the matching part is dropped and the rejected states are returned as a
                // failure.
                matching.consume();
                result = new Resolved<>(rejected(), Verdict.FAIL, null);
            } else {
                // While undecided both parts go into a recovery relation, returned deferred, and a
                // Pending job keeps the search and that relation for later settling.
                Relation<S> recovery = Relation.recovery(matching.transfer(), rejected().transfer());
                result = new Resolved<>(deferred(matching.ops, recovery), Verdict.PENDING, new Pending(existence.query, recovery));
            }
            calculated = null;
            matching = null;
            return result;
        }

        private StateDomain<S> rejected() {
            // Applying the rejection consumes the calculated domain through flatMap.
            return rejection == null ? calculated : calculated.flatMap(rejection);
        }

        /** Takes the rejected states regardless of the answer. */
        public Resolved<S> takeExcluded() {
            if (calculated == null) throw new IllegalStateException("observation already consumed");
            // The answer is not consulted and no search work is spent.
            matching.consume();
            Resolved<S> result = new Resolved<>(rejected(), Verdict.FAIL, null);
            calculated = null;
            matching = null;
            return result;
        }

        /** Bounded blocking wrapper over take(). */
        public Resolved<S> resolve() {
            // Spends at most one quantum, so the verdict may still be PENDING.
            existence.advanceQuantum();
            return take();
        }
    }

    public record Resolved<S>(StateDomain<S> states, Verdict verdict, Pending job) {
        public boolean passed() {
            return verdict == Verdict.PASS;
        }

        public boolean failed() {
            return verdict == Verdict.FAIL;
        }

        public boolean undecided() {
            return verdict == Verdict.PENDING;
        }
    }

    /**
     * Carries an undecided take: the running search and the recovery relation built from both
     * sides.
     */
    public static final class Pending {
        private final Relation.Search<?> search;
        private final Relation<?> recovery;

        private Pending(Relation.Search<?> search, Relation<?> recovery) {
            this.search = search;
            this.recovery = recovery;
        }

        /** Prefers a settled recovery outcome over the search answer. */
        public Relation.Answer answer() {
            Relation.Answer settled = recovery.recoveryOutcome();
            return settled != Relation.Answer.PENDING ? settled : search.answer();
        }

        /** Advances the underlying search and settles its recovery. */
        public Relation.Answer advanceQuantum() {
            Relation.Answer settled = answer();
            if (settled != Relation.Answer.PENDING) return settled;
            // Only when nothing is settled is one quantum run, and its answer, even PENDING, is
            // passed on to the recovery relation.
            Relation.Answer answer = search.advanceQuantum();
            recovery.settleRecovery(answer);
            return answer;
        }
    }
}
