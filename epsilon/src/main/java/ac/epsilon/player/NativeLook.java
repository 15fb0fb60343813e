/*
 * Expands a StateDomain until a callback can run without touching an unknown look variable. demand
 * runs the callback on a copy of a state and looks for a LookRead in the cause chain of any
 * failure. prepare then branches that state over every proposal rank of the first unknown variable
 * the read depends on, and drops branches whose proposal was rejected. Rounds are capped at
 * OwnLook.MAX_VARIABLES, and each round resolves one variable per branching state.
 */
package ac.epsilon.player;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

/// Resolves native callback reads of unknown [OwnLook] baselines by branching over rank-indexed
/// choices of the read variable.
final class NativeLook {
    /**
     * SENT_YAW and SENT_PITCH are left out on purpose: a read of either makes unresolved throw
     * instead of branching.
     */
    private static final Set<OwnLook.Field> FIELDS = Set.of(
        OwnLook.Field.YAW, OwnLook.Field.PITCH, OwnLook.Field.OLD_YAW,
        OwnLook.Field.OLD_PITCH, OwnLook.Field.HEAD_YAW, OwnLook.Field.OLD_HEAD_YAW
    );
    /**
     * A single-rank choice that leaves the state as it is. It is used for states whose callback
     * finishes without an unknown read.
     */
    private static final Relation.Choices<State> UNCHANGED = new Relation.Choices<>() {
        @Override public long size() {return 1;}

        @Override public void apply(State state, long rank) {
            if (rank != 0) throw new IndexOutOfBoundsException();
        }
    };

    private NativeLook() {
    }

    static StateDomain<State> prepare(StateDomain<State> states, Consumer<State> callback) {
        // A concrete domain is returned unchanged unless the existence check answers SAT for some
        // state that demands a read.
        if (states.isConcrete() && states.exists(state -> demand(state, callback) != null).advanceQuantum() != Relation.Answer.SAT) return states;
        for (int resolved = 0; resolved < OwnLook.MAX_VARIABLES; resolved++) {
            states = states.branchIf(NativeLook::hasUnknownReads, state -> {
                LookRead read = demand(state, callback);
                if (read == null) return UNCHANGED;
                OwnLook before = state.body.look();
                int variable = unresolved(before, read.field());
                return new Relation.Choices<>() {
                    @Override public long size() {return before.variableProposals(variable);}
                    @Override public void apply(State next, long rank) {
                        // A rank whose proposal falls outside the variable's zone yields the empty
                        // look, and the select that follows removes that branch.
                        next.body.look(before.materializeVariable(variable, rank).orElse(OwnLook.empty()));
                    }
                };
            }).select(state -> !state.body.emptyLook());
        }
        return states;
    }

    private static int unresolved(OwnLook look, OwnLook.Field field) {
        if (!FIELDS.contains(field)) throw new IllegalStateException("native callback read a report baseline");
        // For a deferred old head the dependencies list the target before the start, so the target
        // is resolved first.
        for (int variable : look.dependencies(field)) if (!look.variableKnown(variable)) return variable;
        throw new IllegalStateException("native read no longer refers to a pre-callback dependency");
    }

    private static LookRead demand(State state, Consumer<State> callback) {
        if (!hasUnknownReads(state)) return null;
        try {
            // The callback gets a copy, so anything it mutates before failing leaves the branched
            // state intact.
            callback.accept(state.copy());
            return null;
        } catch (RuntimeException failure) {
            // An identity set stops the walk at the first repeated cause, so a cyclic cause chain
            // cannot loop forever.
            Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Throwable cause = failure; cause != null && visited.add(cause); cause = cause.getCause())
                if (cause instanceof LookRead read) return read;
            // A failure with no LookRead anywhere in its chain propagates unchanged.
            throw failure;
        }
    }

    private static boolean hasUnknownReads(State state) {
        return state.body.hasLook() && state.body.look().hasUnknownReads(FIELDS);
    }
}
