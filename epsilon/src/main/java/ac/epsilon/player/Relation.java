/*
 * Describes a set of states as an immutable tree of nodes: seeds, unions, chained operations and
 * matching-or-calculated recoveries. Cursor enumerates its members lazily and depth first with an
 * explicit work stack. It walks from a relation's head down to its seeds, collects the chained
 * operations into a linked list, and replays them on a private copy of each seed. Search runs a
 * cursor in bounded slices of work and caches the first member found in the head checkpoint.
 * Compaction rebuilds a relation with few enough distinct members as a union of copied seeds.
 */
package ac.epsilon.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

// Lazily enumerated set of copyable states; every head is wrapped in a checkpoint that can cache a proven member.
public final class Relation<S> {

    /**
     * Work units granted by Search.advanceQuantum; each item the cursor pops costs one unit.
     */
    public static final long WORK_QUANTUM = 2048L;

    /**
     * Union and recovery require both sides to hold this same instance, compared by reference.
     */
    private final StateOps<S> ops;

    /**
     * Always a Checkpoint made by the constructor, which is why the package-private accessors
     * below can cast it.
     */
    private final Node<S> node;

    /**
     * The cursor mutates the results of copy in place, so a copy must not share mutable parts with
     * its original; same is only used by Compaction to drop duplicates.
     */
    public interface StateOps<S> {
        S copy(S state);

        boolean same(S first, S second);
    }

    /**
     * A finite domain indexed 0 to size() - 1, where apply writes one alternative into a fresh
     * copy of the state. preferred may return ascending, non-overlapping spans to try first, and
     * is consulted only when the hints are non-empty.
     */
    public interface Choices<S> {
        long size();

        void apply(S state, long index);
        default List<Span> preferred(Hints hints) { return List.of(); }
    }

    public interface Hint {}

    public record Hints(List<Hint> values) {
        public static final Hints NONE = new Hints(List.of());
        /**
         * Copying makes later changes to the caller's list invisible here.
         */
        public Hints { values = List.copyOf(values); }
    }

    /**
     * Inclusive range of choice indexes, so Span(3, 4) has size 2.
     */
    public record Span(long low, long high) {
        public Span {
            if (low < 0 || high < low) throw new IllegalArgumentException();
        }

        public long size() { return high - low + 1; }
    }

    public enum Answer { PENDING, SAT, UNSAT }

    /**
     * Change mutates a state in place, Expand replaces it by a list of states, Test keeps or drops
     * it, and the two branch kinds fan it out over a Choices domain.
     */
    private sealed interface Operation<S> {}
    private record Change<S>(Consumer<S> action) implements Operation<S> {}
    private record Expand<S>(Function<S, List<S>> action) implements Operation<S> {}
    private record Test<S>(Predicate<S> test) implements Operation<S> {}
    private record Branch<S>(Function<S, Choices<S>> alternatives) implements Operation<S> {}
    private record GuardedBranch<S>(Predicate<S> eligible,
                                    Function<S, Choices<S>> alternatives) implements Operation<S> {}

    /**
     * A Seed's state is copied whenever it is walked, a Step applies its operation after its
     * parent's members are formed, and a Union yields its children in list order.
     */
    private sealed interface Node<S> {}
    private record Seed<S>(S state) implements Node<S> {}
    private record Step<S>(Node<S> parent, Operation<S> operation) implements Node<S> {}
    private record Union<S>(List<Node<S>> children) implements Node<S> {}
    /**
     * Placed right after a recovery's matching branch; the first state to reach it marks the
     * recovery MATCHED, before any later operation of the chain runs.
     */
    private record Matched<S>(Recovery<S> recovery) implements Operation<S> {}
    /**
     * Immutable list of pending operations, first to apply at the head; null means none remain and
     * the state is a member.
     */
    private record Link<S>(Operation<S> operation, Link<S> next) {}

    /**
     * member caches a proven member of source. previous is another checkpoint with a cached member
     * that the proving cursor walked, kept so retainCheckpoint can clear it.
     */
    private static final class Checkpoint<S> implements Node<S> {
        final Node<S> source;
        S member;
        Checkpoint<S> previous;

        Checkpoint(Node<S> source) { this.source = source; }
    }

    private enum Outcome { OPEN, MATCHED, REJECTED }

    /**
     * Yields the members of matching if it has any, otherwise those of calculated. outcome is
     * shared by every cursor that walks this node, so a decision made once holds for all.
     */
    private static final class Recovery<S> implements Node<S> {
        final Node<S> matching;
        final Node<S> calculated;
        Outcome outcome = Outcome.OPEN;

        Recovery(Node<S> matching, Node<S> calculated) {
            this.matching = matching;
            this.calculated = calculated;
        }
    }

    /**
     * Stack items: Walk descends toward seeds, Fallback settles a recovery after its matching side
     * is exhausted, Run applies the remaining operations to a state it owns, and Fork yields one
     * choice per pop.
     */
    private sealed interface Work<S> {}
    private record Walk<S>(Node<S> node, Link<S> rest) implements Work<S> {}
    private record Fallback<S>(Recovery<S> recovery, Link<S> rest) implements Work<S> {}
    private record Run<S>(S state, Link<S> rest) implements Work<S> {}

    private record Fork<S>(S state, Choices<S> choices, Ranks ranks, long index,
                           Link<S> rest) implements Work<S> {}

    /**
     * Permutes choice indexes: the preferred spans come first in their given order, then the gaps
     * between them and the tail in ascending order.
     */
    private static final class Ranks {
        private final long[] first;
        private final long[] after;

        Ranks(long size, List<Span> preferred) {
            List<Span> order = new ArrayList<>(2 * preferred.size() + 1);
            long next = 0;
            for (Span span : preferred) {
                // Spans must be ascending, non-overlapping and below size; with size 0 any span
                // fails.
                if (span.low < next || span.high >= size) {
                    throw new IllegalArgumentException("invalid preferred rank spans");
                }
                next = span.high + 1;
                order.add(span);
            }
            next = 0;
            // Second pass appends the unpreferred gaps before and between the preferred spans.
            for (Span span : preferred) {
                if (next < span.low) order.add(new Span(next, span.low - 1));
                next = span.high + 1;
            }
            if (next < size) order.add(new Span(next, size - 1));

            first = new long[order.size()];
            after = new long[order.size()];
            // after[i] counts the ranks covered by spans 0..i. For size 10 and preferred (3,4),
            // order is (3,4),(0,2),(5,9), first is [3,0,5] and after is [2,5,10].
            long count = 0;
            for (int index = 0; index < order.size(); index++) {
                Span span = order.get(index);
                first[index] = span.low;
                after[index] = count = Math.addExact(count, span.size());
            }
            if (count != size) throw new AssertionError("rank permutation lost alternatives");
        }

        /**
         * Binary search finds the first span whose cumulative end exceeds index, then offsets into
         * it. With the arrays above, at(2) lands in span 1 and returns 0 + 2 - 2 = 0, and at(5)
         * returns 5 + 5 - 5 = 5; an index of 10 or more throws.
         */
        long at(long index) {
            int low = 0;
            int high = after.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (index >= after[middle]) low = middle + 1;
                else high = middle;
            }
            if (low == after.length) throw new IndexOutOfBoundsException();
            return first[low] + index - (low == 0 ? 0 : after[low - 1]);
        }
    }

    /**
     * Every relation, each step result included, gets its own checkpoint. Walks through a derived
     * relation therefore pass the checkpoints of each relation it was built from.
     */
    private Relation(StateOps<S> ops, Node<S> node) {
        this.ops = ops;
        this.node = new Checkpoint<>(node);
    }

    /**
     * Copies the state once, so the caller may keep mutating its own.
     */
    public static <S> Relation<S> of(StateOps<S> ops, S state) {
        return new Relation<>(Objects.requireNonNull(ops), new Seed<>(ops.copy(state)));
    }

    /**
     * Takes the states without copying, so the caller must not change them afterwards. A single
     * state becomes a bare seed and an empty list an empty relation.
     */
    public static <S> Relation<S> takeOwned(StateOps<S> ops, List<S> states) {
        if (states.size() == 1) return new Relation<>(ops, new Seed<>(states.getFirst()));
        List<Node<S>> seeds = new ArrayList<>(states.size());
        for (S state : states) seeds.add(new Seed<>(state));
        return new Relation<>(ops, new Union<>(List.copyOf(seeds)));
    }

    public static <S> Relation<S> empty(StateOps<S> ops) {
        return new Relation<>(ops, new Union<>(List.of()));
    }

    public Relation<S> change(Consumer<S> action) { return step(new Change<>(action)); }

    public Relation<S> flatMap(Function<S, List<S>> action) { return step(new Expand<>(action)); }

    public Relation<S> select(Predicate<S> test) { return step(new Test<>(test)); }

    public Relation<S> branch(Function<S, Choices<S>> alternatives) {
        return step(new Branch<>(alternatives));
    }

    public Relation<S> branchIf(Predicate<S> eligible, Function<S, Choices<S>> alternatives) {
        return step(new GuardedBranch<>(eligible, alternatives));
    }

    /**
     * Chains onto this relation's checkpoint, so a member cached here is tried first by cursors of
     * the derived relation.
     */
    private Relation<S> step(Operation<S> operation) {
        return new Relation<>(ops, new Step<>(node, operation));
    }

    public Relation<S> union(Relation<S> other) {
        if (ops != other.ops) throw new IllegalArgumentException("different state ownership");
        return new Relation<>(ops, new Union<>(List.of(node, other.node)));
    }

    public static <S> Relation<S> recovery(Relation<S> matching, Relation<S> calculated) {
        if (matching.ops != calculated.ops) {
            throw new IllegalArgumentException("different state ownership");
        }
        return new Relation<>(matching.ops, new Recovery<>(matching.node, calculated.node));
    }

    /**
     * Returns a copy so callers cannot alter the cached member.
     */
    Optional<S> provenMember() {
        Checkpoint<S> checkpoint = (Checkpoint<S>) node;
        return checkpoint.member == null
                ? Optional.empty()
                : Optional.of(ops.copy(checkpoint.member));
    }

    /**
     * Only valid on a relation built by recovery(); any other head throws ClassCastException.
     * PENDING leaves the outcome as it is.
     */
    void settleRecovery(Answer matching) {
        Recovery<S> recovery = (Recovery<S>) ((Checkpoint<S>) node).source;
        if (matching == Answer.SAT) recovery.outcome = Outcome.MATCHED;
        else if (matching == Answer.UNSAT) recovery.outcome = Outcome.REJECTED;
    }

    Answer recoveryOutcome() {
        return switch (((Recovery<S>) ((Checkpoint<S>) node).source).outcome) {
            case OPEN -> Answer.PENDING;
            case MATCHED -> Answer.SAT;
            case REJECTED -> Answer.UNSAT;
        };
    }

    /**
     * Once this checkpoint holds its own member, clears the other checkpoint's cache recorded by
     * Search and the link to it; until then it does nothing.
     */
    void retainCheckpoint() {
        Checkpoint<S> checkpoint = (Checkpoint<S>) node;
        if (checkpoint.member == null || checkpoint.previous == null) return;
        checkpoint.previous.member = null;
        checkpoint.previous = null;
    }

    public Cursor<S> cursor() { return new Cursor<>(this, Hints.NONE); }

    public Search<S> search() { return search(Hints.NONE); }

    public Search<S> search(Hints hints) {
        return new Search<>(this, Objects.requireNonNull(hints));
    }

    public Compaction<S> compact(int maximumDistinctStates) {
        return new Compaction<>(this, maximumDistinctStates);
    }

    /**
     * The stack is LIFO, so items pushed last run first and each branch is finished before its
     * siblings.
     */
    public static final class Cursor<S> {

        private final StateOps<S> ops;
        private final Hints hints;
        private final ArrayDeque<Work<S>> todo = new ArrayDeque<>();
        private S found;
        private boolean ready;
        private long work;
        /**
         * Last walked checkpoint that had a cached member; Search reads it when storing a new
         * member.
         */
        private Checkpoint<S> shortcut;

        private Cursor(Relation<S> relation, Hints hints) {
            this.ops = relation.ops;
            this.hints = hints;
            todo.push(new Walk<>(relation.node, null));
        }

        public long work() { return work; }

        public boolean exhausted() { return !ready && todo.isEmpty(); }

        /**
         * Pops at most steps items and stops as soon as a state passes every operation. Returns
         * false when the budget runs out or the stack empties. An untaken member returns true at
         * once, spending no work.
         */
        public boolean advance(long steps) {
            if (steps < 0) throw new IllegalArgumentException();
            if (ready) return true;
            while (steps-- > 0 && !todo.isEmpty()) {
                Work<S> item = todo.pop();
                work++;
                if (item instanceof Walk<S> walk) switch (walk.node) {
                    case Seed<S> seed -> todo.push(
                            new Run<>(ops.copy(seed.state), walk.rest));
                    // The cached member is pushed last, so it runs first with the same pending
                    // operations. The source is still walked afterwards, so that member can be
                    // produced twice.
                    case Checkpoint<S> checkpoint -> {
                        todo.push(new Walk<>(checkpoint.source, walk.rest));
                        if (checkpoint.member != null) {
                            shortcut = checkpoint;
                            todo.push(new Run<>(ops.copy(checkpoint.member), walk.rest));
                        }
                    }
                    // Prepending makes operations apply in chaining order:
                    // seed.change(a).change(b) yields the chain a then b.
                    case Step<S> step -> todo.push(new Walk<>(
                            step.parent, new Link<>(step.operation, walk.rest)));
                    case Union<S> union -> {
                        // Pushing in reverse makes the first child run first.
                        for (int i = union.children.size() - 1; i >= 0; i--) {
                            todo.push(new Walk<>(union.children.get(i), walk.rest));
                        }
                    }
                    case Recovery<S> recovery -> {
                        switch (recovery.outcome) {
                            // Matching is explored first; the Fallback below only pops after every
                            // matching path is done.
                            case OPEN -> {
                                todo.push(new Fallback<>(recovery, walk.rest));
                                todo.push(new Walk<>(recovery.matching, new Link<>(
                                        new Matched<>(recovery), walk.rest)));
                            }
                            case MATCHED -> todo.push(new Walk<>(recovery.matching, walk.rest));
                            case REJECTED -> todo.push(new Walk<>(recovery.calculated, walk.rest));
                        }
                    }
                }
                else if (item instanceof Fallback<S> fallback) {
                    Recovery<S> recovery = fallback.recovery;
                    // Still OPEN here means no matching state reached Matched, so the matching
                    // side is empty and calculated is used; MATCHED leaves nothing to do.
                    if (recovery.outcome == Outcome.OPEN) recovery.outcome = Outcome.REJECTED;
                    if (recovery.outcome == Outcome.REJECTED) {
                        todo.push(new Walk<>(recovery.calculated, fallback.rest));
                    }
                }
                else if (item instanceof Fork<S> fork) {
                    // The successor is pushed first, so choice index is fully explored before
                    // index + 1. Each choice gets its own copy of the shared fork state, mapped
                    // through ranks when present.
                    if (fork.index < fork.choices.size()) {
                        todo.push(new Fork<>(fork.state, fork.choices, fork.ranks,
                                fork.index + 1, fork.rest));
                        S next = ops.copy(fork.state);
                        fork.choices.apply(next, fork.ranks == null
                                ? fork.index
                                : fork.ranks.at(fork.index));
                        todo.push(new Run<>(next, fork.rest));
                    }
                } else {
                    Run<S> run = (Run<S>) item;
                    // No operations left: the state is a member and is held until take.
                    if (run.rest == null) {
                        found = run.state;
                        ready = true;
                        return true;
                    }
                    switch (run.rest.operation) {
                        case Change<S> change -> {
                            // The run owns its state, so changing it in place and reusing it is
                            // allowed.
                            change.action.accept(run.state);
                            todo.push(new Run<>(run.state, run.rest.next));
                        }
                        case Expand<S> expand -> {
                            List<S> next = expand.action.apply(run.state);
                            for (int i = next.size() - 1; i >= 0; i--) {
                                // Each result is copied, and reversed pushes keep the list order.
                                todo.push(new Run<>(ops.copy(next.get(i)), run.rest.next));
                            }
                        }
                        case Test<S> test -> {
                            if (test.test.test(run.state)) {
                                todo.push(new Run<>(run.state, run.rest.next));
                            }
                        }
                        case Branch<S> branch -> {
                            // The function receives a copy, not the run's own state. Without
                            // preferred spans no Ranks is built and choices go in index order.
                            Choices<S> choices = branch.alternatives.apply(ops.copy(run.state));
                            if (choices.size() < 0) throw new IllegalArgumentException(
                                    "negative finite domain");
                            List<Span> preferred = hints.values.isEmpty()
                                    ? List.of()
                                    : List.copyOf(choices.preferred(hints));
                            Ranks ranks = preferred.isEmpty()
                                    ? null : new Ranks(choices.size(), preferred);
                            todo.push(new Fork<>(run.state, choices, ranks, 0, run.rest.next));
                        }
                        case GuardedBranch<S> branch -> {
                            // An eligible state gets a plain Branch in place of the guard; any
                            // other state skips it.
                            if (branch.eligible.test(run.state)) todo.push(new Run<>(
                                    run.state, new Link<>(
                                            new Branch<>(branch.alternatives), run.rest.next)));
                            else todo.push(new Run<>(run.state, run.rest.next));
                        }
                        case Matched<S> matched -> {
                            matched.recovery.outcome = Outcome.MATCHED;
                            todo.push(new Run<>(run.state, run.rest.next));
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Hands the state to the caller and clears it so advance can continue.
         */
        public S take() {
            if (!ready) throw new IllegalStateException("no enumerated member");
            S result = found;
            found = null;
            ready = false;
            return result;
        }

        /**
         * Drops all pending work, after which the cursor reports exhausted.
         */
        private void release() {
            found = null;
            ready = false;
            todo.clear();
        }
    }

    public static final class Search<S> {
        private final Cursor<S> cursor;
        private final Checkpoint<S> checkpoint;
        /**
         * Final once SAT or UNSAT; later calls return it without work.
         */
        private Answer answer = Answer.PENDING;

        private Search(Relation<S> relation, Hints hints) {
            this.cursor = new Cursor<>(relation, hints);
            this.checkpoint = (Checkpoint<S>) relation.node;
        }

        public Answer answer() { return answer; }

        public long work() { return cursor.work(); }

        /**
         * On a member, stores a copy in the relation's checkpoint, records the cursor's shortcut
         * as previous unless it is that same checkpoint, and releases the cursor. UNSAT only
         * follows exhaustion without a member.
         */
        public Answer advance(long steps) {
            if (answer != Answer.PENDING) return answer;
            if (cursor.advance(steps)) {
                checkpoint.member = cursor.ops.copy(cursor.take());
                if (cursor.shortcut != checkpoint) checkpoint.previous = cursor.shortcut;
                answer = Answer.SAT;
                cursor.release();
            } else if (cursor.exhausted()) {
                answer = Answer.UNSAT;
            }
            return answer;
        }

        public Answer advanceQuantum() { return advance(WORK_QUANTUM); }
    }

    public static final class Compaction<S> {
        private final Relation<S> source;
        private final Cursor<S> cursor;
        private final int maximum;
        private final List<S> values = new ArrayList<>();
        private Relation<S> result;
        private boolean finished;

        private Compaction(Relation<S> source, int maximum) {
            if (maximum < 0) throw new IllegalArgumentException();
            this.source = source;
            this.maximum = maximum;
            this.cursor = source.cursor();
            // owner returns the source until compaction succeeds.
            this.result = source;
        }

        public boolean finished() { return finished; }

        public Relation<S> owner() { return result; }

        public void advance(long steps) {
            if (steps < 0) throw new IllegalArgumentException();
            if (finished) return;
            // end bounds the total work of this call; addExact throws rather than wrap on
            // overflow.
            long end = Math.addExact(cursor.work(), steps);
            while (cursor.work() < end && cursor.advance(end - cursor.work())) {
                S value = cursor.take();
                boolean duplicate = false;
                // Every member is compared with each kept value, so cost grows with the square of
                // the distinct count.
                for (S previous : values) {
                    if (source.ops.same(previous, value)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    // One distinct member too many abandons compaction and owner keeps the source.
                    // With maximum 0 the first member does this.
                    if (values.size() == maximum) {
                        finished = true;
                        values.clear();
                        cursor.release();
                        return;
                    }
                    values.add(value);
                }
            }
            // A relation with no members becomes an empty union.
            if (cursor.exhausted()) {
                List<Node<S>> seeds = new ArrayList<>();
                for (S value : values) seeds.add(new Seed<>(source.ops.copy(value)));
                result = new Relation<>(source.ops, new Union<>(List.copyOf(seeds)));
                values.clear();
                finished = true;
            }
        }
    }
}
