/*
 * Enumerates the reachable outcomes of a carried active menu and turns them into a deduplicated
 * list of steps. The nine hotbar slots are tried in ascending order, and every earlier state is
 * kept at each slot, so each slot is either pressed once or skipped. Each surviving state then
 * gets its action-key outcomes, which say whether the menu is retained or fresh and which time
 * effects apply. union merges the states after each slot and the final steps, and drops entries
 * whose menu another entry with the same key contains.
 */
package ac.epsilon.player;

import java.util.List;

final class CarriedKeys {
    enum Reports {
        CALCULATED,
        ABSENT
    }

    enum Timing {
        ONE_WINDOW,
        TWO_WINDOWS
    }

    /**
     * Retained carries the resulting menu; Fresh has no menu, so all fresh targets compare alike
     * in the final key.
     */
    sealed interface Target permits Retained, Fresh {}
    record Retained(CarriedMenu menu) implements Target {}
    enum Fresh implements Target { INSTANCE }
    /**
     * numbered is the time effect from the slot presses; action is the effect from the action
     * keys.
     */
    record Step(Target target, CarriedMenu.TimeEffect numbered, CarriedMenu.TimeEffect action) {}

    private record Numbered(CarriedMenu menu, CarriedMenu.TimeEffect time) {}
    private record NumberedKey(CarriedMenu.Kind kind, int selected, CarriedMenu.TimeEffect time) {}
    private record RetainedKey(CarriedMenu.Kind kind, int selected,
                               CarriedMenu.TimeEffect numbered, CarriedMenu.TimeEffect action) {}
    private record FreshKey(CarriedMenu.TimeEffect numbered, CarriedMenu.TimeEffect action) {}

    private CarriedKeys() {}

    static List<Step> compile(CarriedMenu start, SpectatorGui.ActionKeys actionKeys,
                              Reports reports, Timing timing) {
        // The walk only starts from an active menu; any other start is rejected.
        if (!start.active()) {
            throw new IllegalArgumentException("carried active menu required");
        }
        List<Numbered> states = List.of(new Numbered(start, CarriedMenu.TimeEffect.NONE));
        for (int slot = 0; slot < 9; slot++) {
            // Copying states first keeps every state that skips this slot alongside those that
            // press it.
            List<Numbered> next = new java.util.ArrayList<>(states);
            for (Numbered state : states) {
                for (CarriedMenu.Outcome result : state.menu().hotbarSelected(slot)) {
                    // With ABSENT reports, any outcome that emits a row is discarded rather than
                    // kept.
                    if (reports == Reports.ABSENT && result.emittedRow() != null) {
                        continue;
                    }
                    next.add(new Numbered(result.state(), result.time()));
                }
            }
            // States are grouped by kind, selected and time, and a menu contained by another in
            // its group is dropped.
            states = union(next, entry -> new NumberedKey(
                            entry.menu().kind(), entry.menu().selected(), entry.time()),
                    (wider, narrower) -> wider.menu().contains(narrower.menu()));
        }

        List<Step> steps = new java.util.ArrayList<>();
        for (Numbered state : states) {
            // Item use drains the action keys, so only the numbered effect remains and the menu is
            // kept as is.
            if (actionKeys == SpectatorGui.ActionKeys.DRAINED_BY_ITEM_USE) {
                steps.add(new Step(new Retained(state.menu()), state.time(), CarriedMenu.TimeEffect.NONE));
                continue;
            }
            // An inactive menu yields two steps: it either stays retained with no action, or
            // becomes fresh through REFRESH.
            if (!state.menu().active()) {
                steps.add(new Step(new Retained(state.menu()), state.time(),
                        CarriedMenu.TimeEffect.NONE));
                steps.add(new Step(Fresh.INSTANCE, state.time(),
                        CarriedMenu.TimeEffect.REFRESH));
                continue;
            }
            for (CarriedMenu.Repetition result : state.menu().hotbarActions(
                    new CarriedMenu.Actions(0L, CarriedMenu.Actions.MAXIMUM))) {
                if (reports == Reports.ABSENT && result.emittedRow() != null) {
                    continue;
                }
                // A non-null reopen means the action reopened the menu, so no particular menu is
                // retained.
                Target target = result.reopen() == null
                        ? new Retained(result.state()) : Fresh.INSTANCE;
                steps.add(new Step(target, state.time(), result.time()));
            }
        }
        // One window folds both effects into action: numbered X with action NONE becomes NONE then
        // X, and numbered X with action REFRESH becomes NONE then REFRESH, losing X.
        if (timing == Timing.ONE_WINDOW) {
            steps = steps.stream()
                    .map(step -> new Step(step.target(), CarriedMenu.TimeEffect.NONE,
                            step.action() == CarriedMenu.TimeEffect.NONE
                                    ? step.numbered() : step.action()))
                    .toList();
        }
        // RetainedKey and FreshKey never compare equal, so each group holds one target type and
        // the casts only meet Retained pairs. In a Fresh group the first step covers every later
        // one.
        return union(steps, step -> switch (step.target()) {
                    case Retained retained -> new RetainedKey(retained.menu().kind(),
                            retained.menu().selected(), step.numbered(), step.action());
                    case Fresh ignored -> new FreshKey(step.numbered(), step.action());
                },
                (wider, narrower) -> wider.target() instanceof Fresh
                        || ((Retained) wider.target()).menu().contains(
                                ((Retained) narrower.target()).menu()));
    }

    private static <T> List<T> union(List<T> values, java.util.function.Function<T, Object> key,
                                     java.util.function.BiPredicate<T, T> contains) {
        var groups = new java.util.LinkedHashMap<Object, List<T>>();
        for (T value : values) {
            // A value already covered by an earlier group member is skipped. Otherwise it removes
            // the members it covers and is appended.
            List<T> group = groups.computeIfAbsent(key.apply(value), ignored -> new java.util.ArrayList<>());
            boolean covered = false;
            for (T previous : group) {
                if (contains.test(previous, value)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                group.removeIf(other -> contains.test(value, other));
                group.add(value);
            }
        }
        // Groups come out in the order their keys first appeared, and entries keep their order
        // within each group.
        return groups.values().stream().flatMap(List::stream).toList();
    }
}
