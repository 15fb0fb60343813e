/*
 * Models an immutable spectator hotbar menu over a generic profile type and predicts how it
 * responds to hotbar input. A state holds the entry list it shows (null when closed), the selected
 * slot (-1 for none, otherwise 0 to 8) and a page. item maps a slot and page to a stored entry or
 * a synthesized control, enabled decides whether that entry reacts, and select applies one press.
 * hotbarSelected, hotbarAction and mouseScrolled each return one successor, while hotbarActions
 * and scrolledSelections list outcomes over a range of press counts or scroll targets, grouping
 * adjacent pages into PageFamily blocks. Callers supply profile behaviour through a spectator
 * predicate and a UUID function, and rebind maps the whole entry tree to another profile type.
 */
package ac.epsilon.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class SpectatorMenuState<P> {
    /**
     * Null when the menu is closed. Page 0 shows entries 0 to 6 in slots 0 to 6, and page p > 0
     * shows entries 6p + 1 to 6p + 6 in slots 1 to 6.
     */
    private final List<Entry<P>> category;
    private final PlayerAvailability playerAvailability;
    /**
     * -1 means no slot is selected; otherwise 0 to 8.
     */
    private final int selected;
    private final int page;

    /**
     * CAPTURED enables every player entry; CURRENT_MODE enables a player entry only when the
     * spectator predicate rejects its profile.
     */
    public enum PlayerAvailability {
        CAPTURED,
        CURRENT_MODE
    }

    /**
     * The switches in profiles, rebind, enabled and select match these kinds exhaustively, so
     * adding a kind needs a new case in each of them.
     */
    public sealed interface Entry<P>
            permits PlayerEntry, CategoryEntry, TeamEntry, ControlEntry {
    }

    public record PlayerEntry<P>(P profile) implements Entry<P> {
        public PlayerEntry {
            Objects.requireNonNull(profile);
        }
    }

    /**
     * Activating this entry replaces the current menu level with its entries.
     */
    public record CategoryEntry<P>(List<Entry<P>> entries) implements Entry<P> {
        public CategoryEntry {
            entries = List.copyOf(entries);
        }
    }

    /**
     * Activating a team lists only its non-spectator players, sorted by UUID, through players.
     */
    public record TeamEntry<P>(List<P> players) implements Entry<P> {
        public TeamEntry {
            players = List.copyOf(players);
        }
    }

    private enum Control {
        EMPTY, LEFT, RIGHT, CLOSE
    }

    /**
     * item synthesizes these for slot 0 on later pages and for slots 7 and 8; it also uses a
     * disabled EMPTY control for a slot past the end of the list.
     */
    private record ControlEntry<P>(Control control, boolean enabled) implements Entry<P> {
    }

    /**
     * Snapshot read only when the menu opens at its root; the lists are copied, so later changes
     * to the caller's lists do not reach the menu.
     */
    public record Opening<P>(List<P> listedPlayers, List<List<P>> teams) {
        public Opening {
            listedPlayers = List.copyOf(listedPlayers);
            teams = teams.stream().map(List::copyOf).toList();
        }
    }

    /**
     * teleport is the UUID of the player whose entry was activated, or null when the press only
     * changed the menu.
     */
    public record Result<P>(SpectatorMenuState<P> state, UUID teleport) {
    }

    /**
     * Finite block of pagination states.
     */
    public static final class PageFamily<P> {
        /**
         * category is null when the block holds closed states.
         */
        private final PlayerAvailability availability;
        private final List<Entry<P>> category;
        private final int selected;
        private final int minimum;
        private final int maximum;

        private PageFamily(SpectatorMenuState<P> state, int minimum, int maximum) {
            if (minimum < 0 || minimum > maximum) {
                throw new IllegalArgumentException();
            }

            availability = state.playerAvailability;
            category = state.category;
            selected = state.selected;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public int minimumPage() {
            return minimum;
        }

        public int maximumPage() {
            return maximum;
        }

        public int selected() {
            return selected;
        }

        public boolean active() {
            return category != null;
        }

        /**
         * Computed in long, so a block from 0 to Integer.MAX_VALUE reports 2147483648 instead of
         * overflowing.
         */
        public long size() {
            return (long) maximum - minimum + 1L;
        }

        /**
         * Rank 0 is the minimum page; for example, minimum 2 and rank 3 give page 5.
         */
        public SpectatorMenuState<P> at(long rank) {
            if (rank < 0L || rank >= size()) throw new IndexOutOfBoundsException();
            return new SpectatorMenuState<>(
                    availability, category, selected, Math.toIntExact(minimum + rank));
        }

        public Optional<SpectatorMenuState<P>> singleton() {
            return minimum == maximum ? Optional.of(at(0L)) : Optional.empty();
        }

        /**
         * Maps the profiles and keeps the page bounds; the intermediate state uses minimum only
         * because the constructor reads its fields from a state.
         */
        public <Q> PageFamily<Q> rebind(Function<P, Q> profiles) {
            var copied = category == null ? null : SpectatorMenuState.rebind(category, profiles);
            return new PageFamily<>(
                    new SpectatorMenuState<>(availability, copied, selected, minimum),
                    minimum, maximum);
        }

        void profiles(List<P> profiles) {
            if (category != null) SpectatorMenuState.profiles(category, profiles);
        }

        /**
         * Moves the block forward by the range of RIGHT presses, capped at the last page. RIGHT on
         * page p is enabled only when index 7 + 6p exists, so the last page is (size - 2) / 6: a
         * size of 14 gives 2 and a size of 13 gives 1, while sizes below 2 stay on page 0.
         */
        public PageFamily<P> right(CarriedMenu.Actions actions) {
            if (category == null || selected != 7) throw new IllegalStateException();
            int terminal = category.size() < 2 ? 0 : (category.size() - 2) / 6;
            int low = (int) Math.min(terminal, minimum + actions.minimum());
            int high = (int) Math.min(terminal, maximum + actions.maximum());
            // Returns this block when neither bound moves, for example when it already sits on the
            // last page.
            if (low == minimum && high == maximum) return this;
            return new PageFamily<>(
                    new SpectatorMenuState<>(availability, category, selected, low),
                    low, high);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PageFamily<?> that && availability == that.availability
                    && selected == that.selected
                    && minimum == that.minimum
                    && maximum == that.maximum
                    && Objects.equals(category, that.category);
        }

        @Override
        public int hashCode() {
            return Objects.hash(availability, category, selected, minimum, maximum);
        }
    }

    /**
     * One projected hotbar-slot repetition. The successor is allowed to vary; the UUID and repeat time does not.
     */
    public record Repetition<P>(
            PageFamily<P> states, UUID teleport,
            CarriedMenu.Actions repetitions, CarriedMenu.TimeEffect time) {
        /**
         * A run of count identical teleports, where count 0 pairs with a null UUID, matches a
         * family without a teleport only when the run is empty. Otherwise it matches only when the
         * UUID is the same and count lies within the repetition range.
         */
        public boolean matches(UUID uuid, long count) {
            if (count < 0L || count > CarriedMenu.Actions.MAXIMUM || (uuid == null) != (count == 0L)) {
                throw new IllegalArgumentException("compressed UUID run");
            }
            return teleport == null
                    ? count == 0L
                    : teleport.equals(uuid)
                            && count >= repetitions.minimum()
                            && count <= repetitions.maximum();
        }
    }

    private SpectatorMenuState(PlayerAvailability playerAvailability, List<Entry<P>> category,
                               int selected, int page) {
        this.playerAvailability = Objects.requireNonNull(playerAvailability);
        this.category = category;
        this.selected = selected;
        this.page = page;
    }

    public static <P> SpectatorMenuState<P> closed(PlayerAvailability playerAvailability) {
        return new SpectatorMenuState<>(playerAvailability, null, -1, 0);
    }

    /**
     * Checks the slot and the page sign and copies the entries; the page is not checked against
     * the number of entries.
     */
    public static <P> SpectatorMenuState<P> captured(PlayerAvailability playerAvailability,
                                                     List<Entry<P>> category,
                                                     int selected, int page) {
        if (selected < -1 || selected > 8 || page < 0) throw new IllegalArgumentException();
        return new SpectatorMenuState<>(playerAvailability, List.copyOf(category), selected, page);
    }

    public boolean active() {
        return category != null;
    }

    public int selected() {
        return selected;
    }

    public int page() {
        return page;
    }

    /**
     * Returns an empty list both for a closed menu and for an empty level; active tells the two
     * apart.
     */
    public List<Entry<P>> category() {
        return category == null ? List.of() : category;
    }

    void profiles(List<P> profiles) {
        if (active()) profiles(category, profiles);
    }

    /**
     * Appends profiles depth-first in list order, including those inside nested categories and
     * teams; controls add nothing.
     */
    private static <P> void profiles(List<Entry<P>> entries, List<P> profiles) {
        for (var entry : entries) {
            switch (entry) {
                case PlayerEntry<P> player -> profiles.add(player.profile());
                case CategoryEntry<P> category -> profiles(category.entries(), profiles);
                case TeamEntry<P> team -> profiles.addAll(team.players());
                case ControlEntry<P> ignored -> {
                }
            }
        }
    }

    public <Q> SpectatorMenuState<Q> rebind(Function<P, Q> profiles) {
        if (!active()) return closed(playerAvailability);
        return new SpectatorMenuState<>(
                playerAvailability, rebind(category, profiles), selected, page);
    }

    /**
     * Builds a tree of the same shape and applies the function once to each profile occurrence.
     */
    private static <P, Q> List<Entry<Q>> rebind(List<Entry<P>> entries,
                                                Function<P, Q> profiles) {
        var copied = new ArrayList<Entry<Q>>();
        for (var entry : entries) {
            copied.add(switch (entry) {
                case PlayerEntry<P> player -> new PlayerEntry<>(profiles.apply(player.profile()));
                case CategoryEntry<P> category -> new CategoryEntry<>(rebind(category.entries(), profiles));
                case TeamEntry<P> team -> new TeamEntry<>(
                        team.players().stream().map(profiles).toList());
                case ControlEntry<P> control -> new ControlEntry<Q>(control.control(), control.enabled());
            });
        }
        return List.copyOf(copied);
    }

    /**
     * Drops spectators and sorts by UUID, so the resulting order does not depend on the input
     * order.
     */
    private static <P> List<Entry<P>> players(List<P> profiles, Predicate<P> spectator, Function<P, UUID> uuid) {
        return profiles.stream()
                .filter(profile -> !spectator.test(profile))
                .sorted(Comparator.comparing(uuid))
                .<Entry<P>>map(PlayerEntry::new)
                .toList();
    }

    /**
     * The root always holds exactly two categories: the listed players, then the teams. Spectators
     * are removed from each team, a team left empty is dropped, and team members keep their given
     * order.
     */
    private static <P> List<Entry<P>> root(Opening<P> opening, Predicate<P> spectator, Function<P, UUID> uuid) {
        var teams = new ArrayList<Entry<P>>();
        for (var team : opening.teams()) {
            var members = team.stream().filter(profile -> !spectator.test(profile)).toList();
            if (!members.isEmpty()) teams.add(new TeamEntry<>(members));
        }
        return List.of(new CategoryEntry<>(players(opening.listedPlayers(), spectator, uuid)),
                new CategoryEntry<>(teams));
    }

    /**
     * On a closed menu, any slot opens the root; the opening supplier is called only in that case.
     */
    public Result<P> hotbarSelected(int slot, Supplier<Opening<P>> opening,
                                    Predicate<P> spectator, Function<P, UUID> uuid) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException();
        return active() ? select(slot, spectator, uuid) : opened(opening, spectator, uuid);
    }

    /**
     * Activates the selected slot, as a second press on it would. With nothing selected, the state
     * is returned unchanged.
     */
    public Result<P> hotbarAction(Supplier<Opening<P>> opening,
                                  Predicate<P> spectator, Function<P, UUID> uuid) {
        if (!active()) return opened(opening, spectator, uuid);
        return selected == -1 ? new Result<>(this, null) : select(selected, spectator, uuid);
    }

    /**
     * The root opens on page 0 with nothing selected.
     */
    private Result<P> opened(Supplier<Opening<P>> opening, Predicate<P> spectator, Function<P, UUID> uuid) {
        var root = new SpectatorMenuState<>(
                playerAvailability,
                root(opening.get(), spectator, uuid),
                -1, 0);
        return new Result<>(root, null);
    }

    /**
     * Lists the outcomes of pressing the action between actions.minimum() and actions.maximum()
     * times. Each Repetition pairs a block of pages with a teleport repeated over a count range,
     * so a long run collapses into a few entries instead of being simulated one press at a time.
     */
    public List<Repetition<P>> hotbarActions(CarriedMenu.Actions actions,
                                             Supplier<Opening<P>> opening,
                                             Predicate<P> spectator, Function<P, UUID> uuid) {
        var results = new ArrayList<Repetition<P>>();
        // Zero presses leave the state untouched and are marked TimeEffect.NONE.
        if (actions.minimum() == 0L) results.add(repetition(this, null, null, CarriedMenu.TimeEffect.NONE));
        if (actions.maximum() == 0L) return List.copyOf(results);

        long low = Math.max(1L, actions.minimum());
        long high = actions.maximum();
        // After one press the menu is open with no selection, and later presses return it
        // unchanged, so one entry covers every count from low upward.
        if (!active() || selected == -1) {
            var first = hotbarAction(opening, spectator, uuid);
            results.add(repetition(first.state(), null, null, CarriedMenu.TimeEffect.REFRESH));
            return List.copyOf(results);
        }
        // Presses after the reopen find no selection and change nothing, so the reopened state
        // covers every count from 2 to high.
        if (selected == 8) {
            // One press closes the menu; a second press reopens it at the root.
            SpectatorMenuState<P> closed = closed(playerAvailability);
            if (low == 1L) results.add(repetition(closed, null, null, CarriedMenu.TimeEffect.CLEAR));
            if (high >= 2L) {
                var reopen = closed.hotbarAction(opening, spectator, uuid).state();
                results.add(repetition(reopen, null, null, CarriedMenu.TimeEffect.REFRESH));
            }
            return List.copyOf(results);
        }
        // Each press on an enabled RIGHT advances one page until the last page, so the counts map
        // onto a contiguous block computed by right.
        if (selected == 7) {
            var family = new PageFamily<>(this, page, page).right(new CarriedMenu.Actions(low, high));
            results.add(new Repetition<>(family, null, null, CarriedMenu.TimeEffect.REFRESH));
            return List.copyOf(results);
        }
        // Here slot 0 is LEFT. Presses 1 through page each step back one page, and once page 0 is
        // reached slot 0 holds an ordinary entry that further presses activate.
        if (selected == 0 && page > 0) {
            if (low <= page) {
                // For example, page 3 with counts 1 to 5 gives pages max(0, 3 - 5) = 0 through 3 -
                // 1 = 2.
                int from = (int) Math.max(0L, page - high);
                int to = (int) (page - low);
                results.add(new Repetition<>(
                        new PageFamily<>(this, from, to),
                        null, null, CarriedMenu.TimeEffect.REFRESH));
            }
            if (high > page) {
                var left = new SpectatorMenuState<>(playerAvailability, category, selected, 0);
                var first = left.hotbarAction(opening, spectator, uuid);
                // Only a player entry keeps teleporting on each remaining press. The remaining
                // counts shift down by page, so counts 1 to 5 from page 3 leave 1 to 2 teleports;
                // other entries stop changing after one press.
                var repeat = first.teleport() == null
                        ? null
                        : new CarriedMenu.Actions(Math.max(1L, low - page), high - page);
                results.add(repetition(
                        first.state(), first.teleport(), repeat, CarriedMenu.TimeEffect.REFRESH));
            }
            return List.copyOf(results);
        }

        // On any other slot, a player entry teleports again on each press and leaves the state
        // unchanged. Every other result stops changing after the first press, so one entry spans
        // low to high.
        var first = hotbarAction(opening, spectator, uuid);
        results.add(repetition(
                first.state(), first.teleport(),
                first.teleport() == null ? null : new CarriedMenu.Actions(low, high),
                CarriedMenu.TimeEffect.REFRESH));
        return List.copyOf(results);
    }

    private static <P> Repetition<P> repetition(SpectatorMenuState<P> state, UUID teleport,
                           CarriedMenu.Actions actions, CarriedMenu.TimeEffect time) {
        return new Repetition<>(
                new PageFamily<>(state, state.page, state.page), teleport, actions, time);
    }

    /**
     * Steps from the selection by wheel, skipping disabled slots, and returns this state if the
     * step runs past slot 0 or slot 8. For example, selected 3 with wheel 2 tries slots 5 and then
     * 7.
     */
    public SpectatorMenuState<P> mouseScrolled(int wheel, Predicate<P> spectator, Function<P, UUID> uuid) {
        if (!active() || wheel == 0) throw new IllegalArgumentException();
        int next = selected + wheel;
        while (next >= 0 && next <= 8 && !enabled(item(next), spectator)) next += wheel;
        if (next < 0 || next > 8) return this;
        var result = select(next, spectator, uuid);
        // The list is compared by reference, because a pure selection move reuses the same
        // category list.
        if (result.teleport() != null || result.state().category != category) {
            throw new AssertionError("nonzero menu scroll must only change selection");
        }
        return result.state();
    }

    /**
     * Lists each state reached by selecting another enabled slot. The current state is added only
     * when it is enabled and some other slot is too, so a scroll can leave it and come back.
     */
    public List<SpectatorMenuState<P>> scrolledSelections(Predicate<P> spectator) {
        if (!active()) return List.of();
        var results = new ArrayList<SpectatorMenuState<P>>();
        boolean canLeave = false;
        for (int slot = 0; slot < 9; ++slot) {
            if (slot != selected && enabled(item(slot), spectator)) {
                results.add(new SpectatorMenuState<>(
                        playerAvailability, category, slot, page));
                canLeave = true;
            }
        }
        if (canLeave && selected >= 0 && enabled(item(selected), spectator)) results.add(this);
        return List.copyOf(results);
    }

    /**
     * Slot 0 on pages after the first, and slots 7 and 8 on every page, are controls. RIGHT is
     * enabled when the first entry of the next page, at index 7 + 6 * page, exists; for example,
     * page 0 with 8 entries.
     */
    private Entry<P> item(int slot) {
        int index = slot + page * 6;
        if (page > 0 && slot == 0) return new ControlEntry<>(Control.LEFT, true);
        if (slot == 7) return new ControlEntry<>(Control.RIGHT, index < category.size());
        if (slot == 8) return new ControlEntry<>(Control.CLOSE, true);
        return index >= 0 && index < category.size()
                ? category.get(index)
                : new ControlEntry<>(Control.EMPTY, false);
    }

    private boolean enabled(Entry<P> entry, Predicate<P> spectator) {
        return switch (entry) {
            case PlayerEntry<P> player ->
                    playerAvailability == PlayerAvailability.CAPTURED || !spectator.test(player.profile());
            case CategoryEntry<P> category -> !category.entries().isEmpty();
            case TeamEntry<P> ignored -> true;
            case ControlEntry<P> control -> control.enabled();
        };
    }

    /**
     * A press on a different slot only moves the selection, even onto a disabled entry, and a
     * press on an EMPTY slot changes nothing. A press on the selected slot activates its entry
     * only when that entry is enabled.
     */
    private Result<P> select(int slot, Predicate<P> spectator, Function<P, UUID> uuid) {
        var entry = item(slot);
        if (entry instanceof ControlEntry<P> control && control.control() == Control.EMPTY) {
            return new Result<>(this, null);
        }
        if (selected != slot || !enabled(entry, spectator)) {
            return selected == slot
                    ? new Result<>(this, null)
                    : new Result<>(new SpectatorMenuState<>(playerAvailability, category, slot, page), null);
        }
        return switch (entry) {
            case PlayerEntry<P> player ->
                    new Result<>(this, uuid.apply(player.profile()));
            // Entering a category or a team resets the menu to page 0 with nothing selected.
            case CategoryEntry<P> category ->
                    new Result<>(new SpectatorMenuState<>(playerAvailability, category.entries(), -1, 0), null);
            case TeamEntry<P> team ->
                    new Result<>(new SpectatorMenuState<>(playerAvailability, players(team.players(), spectator, uuid), -1, 0), null);
            case ControlEntry<P> control -> switch (control.control()) {
                case EMPTY -> throw new AssertionError();
                // Paging keeps the selection on the control slot, so repeated presses keep paging.
                case LEFT -> new Result<>(page(-1), null);
                case RIGHT -> new Result<>(page(1), null);
                case CLOSE -> new Result<>(closed(playerAvailability), null);
            };
        };
    }

    private SpectatorMenuState<P> page(int direction) {
        return new SpectatorMenuState<>(playerAvailability, category, selected, page + direction);
    }

    @Override
    public boolean equals(Object other) {
        // category is compared by content, so states built separately from equal lists are equal.
        return other instanceof SpectatorMenuState<?> that && playerAvailability == that.playerAvailability
                && selected == that.selected
                && page == that.page
                && Objects.equals(category, that.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playerAvailability, category, selected, page);
    }
}
