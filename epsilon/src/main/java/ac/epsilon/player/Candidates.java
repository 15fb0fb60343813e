/*
 * Collects distinct candidate states in insertion order, keeping a lone state in first and
 * building the set only when a second distinct state arrives. Distinctness uses State.equals
 * behind a cheap hash, while retains checks by identity.
 */
package ac.epsilon.player;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

final class Candidates {

    private State first;
    /**
     * Null until a second distinct state is added; once built it holds first as its first element,
     * so states() reads only this set.
     */
    private LinkedHashSet<Key> several;

    boolean add(State state) {
        Objects.requireNonNull(state);
        if (first == null) {
            first = state;
            return true;
        }

        if (several == null) {
            // Comparing hashes before equals skips the full comparison when the cheap fields
            // already differ.
            if (Key.hash(first) == Key.hash(state) && first.equals(state)) {
                return false;
            }

            several = new LinkedHashSet<>();
            several.add(new Key(first));
        }

        // Returns false when an equal state is already present.
        return several.add(new Key(state));
    }

    void addAll(List<State> states) {
        for (State state : states) {
            add(state);
        }
    }

    boolean isEmpty() {
        return first == null;
    }

    boolean retains(State state) {
        // Checks identity, not equality, so an equal but distinct object is not retained.
        if (first == state) {
            return true;
        }

        if (several != null) {
            for (Key candidate : several) {
                if (candidate.state == state) {
                    return true;
                }
            }
        }

        return false;
    }

    List<State> states() {
        if (several != null) {
            return several.stream().map(Key::state).toList();
        }

        if (first == null) {
            return List.of();
        }

        return List.of(first);
    }

    /**
     * Wraps a state so LinkedHashSet hashes it with hash below, while equality stays the record's
     * and compares state with State.equals.
     */
    record Key(State state) {
        @Override
        public int hashCode() {
            return hash(state);
        }

        // hashes only a few cheap fields; equality still compares the full state
        private static int hash(State state) {
            int hash = 31 * state.updateSequence + state.updateIndex;
            hash = 31 * hash + state.inventory.selected();
            hash = 31 * hash + state.inventory.reportedSelected();
            hash = 31 * hash + state.interaction.attackTicks;
            hash = 31 * hash + Objects.hashCode(state.interaction.attackItem);
            hash = 31 * hash + Objects.hashCode(state.hotbar);
            hash = 31 * hash + Double.hashCode(state.body.x);
            hash = 31 * hash + Double.hashCode(state.body.y);
            hash = 31 * hash + Double.hashCode(state.body.z);
            hash = 31 * hash + Double.hashCode(state.body.dx);
            hash = 31 * hash + Double.hashCode(state.body.dy);
            return 31 * hash + Double.hashCode(state.body.dz);
        }
    }
}
