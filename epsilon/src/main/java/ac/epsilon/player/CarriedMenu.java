/*
 * Models a spectator menu as an immutable state and lists every state that a hotbar press, a run
 * of repeated presses, a scroll or a timeout can lead to. A state holds a kind, a selected slot,
 * and either the list pages of a TEAMS or PLAYERS menu or the root's two child lists. These are
 * kept as Rows wrappers over MenuPages. Any narrowing that cannot hold returns null, and the
 * enumeration drops that branch. Each result is an Outcome or Repetition carrying the next state,
 * an optional emitted row identifier and a TimeEffect. Results are compacted, then deduplicated in
 * insertion order. Per-instance caches memoize selection, full-range action, scroll and keybind
 * results.
 */
package ac.epsilon.player;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/// Approximates the spectator-menu state carried by one connection.
public final class CarriedMenu {
    /**
     * CLOSED carries no pages. ROOT uses the players and teams fields with rows null. TEAMS and
     * PLAYERS use only rows.
     */
    public enum Kind {
        CLOSED,
        ROOT,
        TEAMS,
        PLAYERS
    }

    /**
     * Wraps MenuPages so that a null result from any MenuPages operation becomes a null Rows,
     * which callers treat as an impossible branch. Equality and hashing go by the wrapped pages.
     */
    static final class Rows {
        final MenuPages pages;

        private Rows(MenuPages pages) {
            this.pages = pages;
        }

        private static Rows wrap(MenuPages pages) {
            return pages == null ? null : new Rows(pages);
        }

        static Rows first(boolean alwaysEnabled, long teams) {
            return wrap(MenuPages.first(alwaysEnabled, teams));
        }

        static Rows later(boolean alwaysEnabled) {
            return wrap(MenuPages.later(alwaysEnabled));
        }

        long row(int slot) {
            return pages.row(slot);
        }

        /**
         * Each narrowing below forwards to the same MenuPages operation and returns null exactly
         * when that operation does.
         */
        Rows withAvailability(boolean alwaysEnabled) {
            return wrap(pages.withAvailability(alwaysEnabled));
        }

        Rows currentPage(long lower, long upper) {
            return wrap(pages.currentPage(lower, upper));
        }

        Rows page(int delta) {
            return wrap(pages.page(delta));
        }

        Rows present(long position) {
            return wrap(pages.present(position));
        }

        Rows absent(long position) {
            return wrap(pages.absent(position));
        }

        Rows enabled(long position, boolean enabled) {
            return wrap(pages.enabled(position, enabled));
        }

        Rows observe(long identifier, UUID uuid) {
            return wrap(pages.observe(identifier, uuid));
        }

        @Override
        public boolean equals(Object value) {
            return value instanceof Rows rows && pages.equals(rows.pages);
        }

        @Override
        public int hashCode() {
            return pages.hashCode();
        }
    }

    /**
     * Copied unchanged into every derived state. It decides whether a player list's rows are
     * available: initial uses !upcoming for PLAYERS, and activate passes !upcoming to
     * withAvailability.
     */
    private final boolean upcoming;
    private final Kind kind;
    /**
     * -1 when no slot is selected, otherwise a hotbar slot from 0 to 8.
     */
    private final int selected;

    /**
     * Non-null only for TEAMS and PLAYERS states; players and teams are non-null only for ROOT
     * states.
     */
    private final Rows rows;
    private final Rows players;
    private final Rows teams;
    /**
     * Computed once in the constructor, because states are immutable and are hashed repeatedly in
     * LinkedHashSet deduplication.
     */
    private final int hash;

    /**
     * Lazily filled per slot (9 entries) by hotbarSelected; the state is immutable, so a slot's
     * result never changes once computed.
     */
    @SuppressWarnings("unchecked")
    private List<Outcome>[] selectedCache;
    private List<Repetition> allActionsCache;
    private List<Outcome> scrollCache;

    /**
     * Eight entries indexed by the packed enum triple computed in keybinds.
     */
    @SuppressWarnings("unchecked")
    private List<CarriedKeys.Step>[] keybindCache;

    private CarriedMenu(boolean upcoming, Kind kind, int selected, Rows rows, Rows players, Rows teams) {
        this.upcoming = upcoming;
        this.kind = kind;
        this.selected = selected;
        this.rows = rows;
        this.players = players;
        this.teams = teams;
        this.hash = Objects.hash(upcoming, kind, selected, rows, players, teams);
    }

    public Kind kind() {
        return this.kind;
    }

    public boolean active() {
        return this.kind != Kind.CLOSED;
    }

    public int selected() {
        return this.selected;
    }

    /**
     * A closed menu has no selection and no pages. Only upcoming survives, so later openings know
     * which availability rule applies.
     */
    public static CarriedMenu closed(boolean upcoming) {
        return new CarriedMenu(upcoming, Kind.CLOSED, -1, null, null, null);
    }

    /// Enumerates the closed state, the root states and the first and later page states of each list kind.
    public static List<CarriedMenu> initial(boolean upcoming) {
        var states = new ArrayList<CarriedMenu>();
        states.add(closed(upcoming));

        // Root slots 2 to 6 are always EMPTY, so only none, the two child lists, the right arrow
        // and close are enumerated as selections.
        for (var selected : new int[]{-1, 0, 1, 7, 8})
            states.add(new CarriedMenu(upcoming, Kind.ROOT, selected, null, Rows.first(false, 0), Rows.first(true, 0)));

        for (var kind : new Kind[]{Kind.TEAMS, Kind.PLAYERS}) {
            var teamParent = kind == Kind.TEAMS;
            // Team lists are always available; a player list under the root is available only when
            // not upcoming.
            var available = teamParent || !upcoming;
            for (var selected = -1; selected <= 8; selected++) {
                // A TEAMS list starts its first page with a team count of 1, a PLAYERS list with
                // 0.
                var page = Rows.first(available, teamParent ? 1 : 0);
                // On a first page, slots 0 to 6 are rows, so a selected row must be present.
                // present returns null when it cannot be, and that state is skipped.
                if (selected >= 0 && selected <= 6)
                    page = page.present(page.row(selected));
                if (page != null)
                    states.add(new CarriedMenu(upcoming, kind, selected, page, null, null));
            }

            for (var selected = 0; selected <= 8; selected++) {
                var page = Rows.later(available);
                // On later pages slot 0 is the LEFT arrow, so only slots 1 to 6 need a present
                // row.
                if (selected >= 1 && selected <= 6)
                    page = page.present(page.row(selected));
                if (page != null)
                    states.add(new CarriedMenu(upcoming, kind, selected, page, null, null));
            }
        }

        return List.copyOf(states);
    }

    public List<Outcome> hotbarSelected(int slot) {
        // Rejects a closed menu and slots outside 0 to 8. Valid slots index the 9-entry cache
        // directly.
        if (!active() || slot < 0 || slot > 8)
            throw new IllegalArgumentException();
        if (this.selectedCache == null)
            this.selectedCache = new List[9];
        if (this.selectedCache[slot] == null)
            this.selectedCache[slot] = calculateSelection(slot);
        return this.selectedCache[slot];
    }

    private List<Outcome> calculateSelection(int slot) {
        // Pressing a slot other than the selected one only moves the selection; pressing the
        // selected slot again activates it.
        if (this.selected != slot)
            return selectDifferent(slot);

        var outcomes = new ArrayList<Outcome>();
        // item can split the state into several possible contents for the slot. Each content is
        // handled under its own narrowed state: EMPTY refreshes, an enabled item activates, and a
        // disabled one merely stays selected.
        for (var choice : item(slot)) {
            var parent = choice.state;
            if (choice.item == Item.EMPTY)
                outcomes.add(new Outcome(parent, null, TimeEffect.REFRESH));
            else if (parent.selected == slot && choice.enabled)
                outcomes.add(parent.activate(choice));
            else
                outcomes.add(new Outcome(parent.selected(slot), null, TimeEffect.REFRESH));
        }
        return unique(outcomes);
    }

    private List<Outcome> selectDifferent(int slot) {
        // Close, the right arrow and the root's two list slots never change the pages on
        // selection, so only the selected index changes.
        if (slot == 7 || slot == 8 || kind == Kind.ROOT && (slot == 0 || slot == 1))
            return List.of(new Outcome(selected(slot), null, TimeEffect.REFRESH));
        // The remaining root slots are empty, so selecting them leaves the state as it is.
        if (kind == Kind.ROOT)
            return List.of(new Outcome(this, null, TimeEffect.REFRESH));

        var outcomes = new ArrayList<Outcome>();
        // A list slot splits on whether its row exists. If it does, the selection moves there; if
        // not, the selection stays put but the pages learn the row is absent.
        var id = rows.row(slot);
        var present = rows.present(id);
        if (present != null)
            outcomes.add(new Outcome(withRows(present).selected(slot), null, TimeEffect.REFRESH));
        var absent = rows.absent(id);
        if (absent != null)
            outcomes.add(new Outcome(withRows(absent), null, TimeEffect.REFRESH));
        return unique(outcomes);
    }

    public List<Outcome> hotbarAction() {
        if (!active())
            throw new IllegalStateException("opening must capture the current connection");
        // With no slot selected, the action key only refreshes the timer.
        return this.selected == -1 ? List.of(new Outcome(this, null, TimeEffect.REFRESH)) : hotbarSelected(this.selected);
    }

    /// Expands a batch of repeated hotbar actions into the resulting menu states.
    public List<Repetition> hotbarActions(Actions repeats) {
        // Only the unbounded range 0 to MAXIMUM is cached, since it is the one request that does
        // not depend on the caller's bounds.
        if (repeats.minimum == 0 && repeats.maximum == Actions.MAXIMUM) {
            if (this.allActionsCache == null)
                this.allActionsCache = actionLoop(repeats);
            return this.allActionsCache;
        }
        return actionLoop(repeats);
    }

    List<CarriedKeys.Step> keybinds(SpectatorGui.ActionKeys actionKeys, CarriedKeys.Reports reports, CarriedKeys.Timing timing) {
        if (this.keybindCache == null)
            this.keybindCache = new List[8];
        // Packs three enum ordinals into 0 to 7, assuming each ordinal is 0 or 1. For example,
        // ordinals 1, 0 and 1 give (1*2+0)*2+1 = 5.
        var index = ((actionKeys.ordinal() * 2 + reports.ordinal()) * 2 + timing.ordinal());
        if (this.keybindCache[index] == null)
            this.keybindCache[index] = CarriedKeys.compile(this, actionKeys, reports, timing);
        return this.keybindCache[index];
    }

    private List<Repetition> actionLoop(Actions repeats) {
        var outcomes = new ArrayList<Repetition>();
        // A run that may be empty includes the unchanged state with no time effect.
        if (repeats.minimum == 0)
            outcomes.add(repetition(this, TimeEffect.NONE));
        if (repeats.maximum == 0)
            return List.copyOf(outcomes);
        // The zero-press case is handled above, so the remaining presses count from at least 1.
        var actual = new Actions(Math.max(1, repeats.minimum), repeats.maximum);

        if (!active()) {
            // Presses on a closed menu change nothing here and are recorded as a reopen range.
            outcomes.add(new Repetition(this, null, null, null, actual, TimeEffect.REFRESH));
        } else if (this.selected == -1) {
            outcomes.add(repetition(this, TimeEffect.REFRESH));
        } else if (this.selected == 8) {
            // The first press on close closes the menu. Any further presses are recorded as a
            // reopen range one shorter: for 3 to 5 presses, reopen is 2 to 4; for 1 to 4 presses,
            // CLEAR plus reopen 1 to 3.
            if (actual.minimum == 1)
                outcomes.add(repetition(closed(this.upcoming), TimeEffect.CLEAR));
            if (actual.maximum >= 2) {
                var lower = Math.max(2L, actual.minimum) - 1;
                outcomes.add(new Repetition(closed(this.upcoming), null, null, null, new Actions(lower, actual.maximum - 1), TimeEffect.REFRESH));
            }
        } else if (this.kind != Kind.ROOT && this.selected == 7) {
            // Repeated presses on the right arrow advance the page by the press count, within the
            // range's bounds.
            var pages = this.rows.pages.right(actual.minimum, actual.maximum);
            if (pages != null)
                outcomes.add(repetition(withRows(new Rows(pages)), TimeEffect.REFRESH));
        } else if (this.kind != Kind.ROOT && this.selected == 0) {
            // The current page variable index is kept so that an emitted row can later be matched
            // against the press count through subtractPage.
            var parentPage = this.rows.pages.current();
            // Runs that stay on pages where slot 0 is still the left arrow.
            var previous = this.rows.pages.leftWithoutActivation(actual.minimum, actual.maximum);
            if (previous != null)
                outcomes.add(repetition(withRows(new Rows(previous)), TimeEffect.REFRESH));

            // Runs that reach the first page, where slot 0 becomes a row that the remaining
            // presses act on.
            var focused = this.rows.pages.leftThenActivate(actual.maximum);
            if (focused != null)
                for (var choice : withRows(new Rows(focused)).item(0))
                    if (choice.item == Item.PLAYER && choice.enabled)
                        outcomes.add(new Repetition(choice.state, choice.row, actual, parentPage, null, TimeEffect.REFRESH));
                    else if (choice.enabled)
                        outcomes.add(repetition(choice.state.activate(choice).state, TimeEffect.REFRESH));
                    else
                        outcomes.add(repetition(choice.state, TimeEffect.REFRESH));
        } else {
            // For any other slot each press does the same thing, so a single action is expanded.
            // An emitted row carries the whole press range.
            for (var outcome : hotbarAction()) {
                if (outcome.emittedRow == null)
                    outcomes.add(repetition(outcome.state, outcome.time));
                else
                    outcomes.add(new Repetition(outcome.state, outcome.emittedRow, actual, null, null, outcome.time));
            }
        }

        // Compaction renumbers pages so that equivalent states compare equal; LinkedHashSet then
        // drops duplicates while keeping their order.
        return List.copyOf(new LinkedHashSet<>(outcomes.stream().map(Repetition::compact).toList()));
    }

    private static Repetition repetition(CarriedMenu state, TimeEffect time) {
        return new Repetition(state, null, null, null, null, time);
    }

    public List<Outcome> mouseScrolled(int direction) {
        // Scrolling needs an open menu and a nonzero direction, whose sign is the scroll
        // direction.
        if (!active() || direction == 0)
            throw new IllegalArgumentException();

        var pending = new ArrayList<Scroll>();
        pending.add(new Scroll(this, this.selected + direction));
        var outcomes = new ArrayList<Outcome>();
        // Disabled slots are skipped by continuing in the same direction under the narrowed state,
        // and leaving 0 to 8 ends with no change. For example, from root slot 1 scrolling +1
        // passes empty slots 2 to 6 and the disabled right arrow, then selects close at 8.
        while (!pending.isEmpty()) {
            var scroll = pending.removeLast();
            if (scroll.slot < 0 || scroll.slot > 8) {
                outcomes.add(new Outcome(scroll.state, null, TimeEffect.NONE));
                continue;
            }
            for (var choice : scroll.state.item(scroll.slot))
                if (!choice.enabled)
                    pending.add(new Scroll(choice.state, scroll.slot + direction));
                else
                    outcomes.add(new Outcome(choice.state.selected(scroll.slot), null, TimeEffect.REFRESH));
        }
        return unique(outcomes);
    }

    /// Enumerates the states reached by selecting another enabled slot, optionally followed by returning to the current one.
    public List<Outcome> scrolls() {
        if (!active())
            return List.of(new Outcome(this, null, TimeEffect.NONE));
        if (this.scrollCache != null)
            return this.scrollCache;

        var outcomes = new ArrayList<Outcome>();
        // Not scrolling at all is one of the results.
        outcomes.add(new Outcome(this, null, TimeEffect.NONE));
        for (var slot = 0; slot < 9; slot++) {
            if (slot == this.selected)
                continue;
            for (var choice : item(slot)) {
                if (!choice.enabled)
                    continue;
                var selected = choice.state.selected(slot);
                outcomes.add(new Outcome(selected, null, TimeEffect.REFRESH));
                // With no prior selection there is no slot to return to.
                if (this.selected < 0)
                    continue;
                for (var returning : selected.item(this.selected))
                    if (returning.enabled)
                        outcomes.add(new Outcome(returning.state.selected(this.selected), null, TimeEffect.REFRESH));
            }
        }
        return this.scrollCache = unique(outcomes);
    }

    /// A timeout closes an open menu and clears its deadline; a closed menu is unaffected.
    public Outcome expired() {
        return active() ? new Outcome(closed(this.upcoming), null, TimeEffect.CLEAR) : new Outcome(this, null, TimeEffect.NONE);
    }

    private Outcome activate(Choice choice) {
        // Callers never activate EMPTY or disabled items, which is why EMPTY asserts.
        return switch (choice.item) {
            case EMPTY -> throw new AssertionError();
            // Opening the players list applies the availability rule chosen by upcoming.
            case ROOT_PLAYERS -> new Outcome(new CarriedMenu(this.upcoming, Kind.PLAYERS, -1, this.players.withAvailability(!this.upcoming), null, null), null, TimeEffect.REFRESH);
            case ROOT_TEAMS -> new Outcome(new CarriedMenu(this.upcoming, Kind.TEAMS, -1, this.teams, null, null), null, TimeEffect.REFRESH);
            // Opening a team always starts a fresh, available first page of players.
            case TEAM -> new Outcome(new CarriedMenu(this.upcoming, Kind.PLAYERS, -1, Rows.first(true, 0), null, null), null, TimeEffect.REFRESH);
            // Activating a player keeps the menu as it is and emits the row.
            case PLAYER -> new Outcome(this, choice.row, TimeEffect.REFRESH);
            case LEFT -> new Outcome(withRows(this.rows.page(-1)), null, TimeEffect.REFRESH);
            case RIGHT -> new Outcome(withRows(this.rows.page(1)), null, TimeEffect.REFRESH);
            case CLOSE -> new Outcome(closed(this.upcoming), null, TimeEffect.CLEAR);
        };
    }

    /**
     * Returns each possible content of a slot, each paired with the state narrowed to make it so;
     * an empty list means no case is possible.
     */
    private List<Choice> item(int slot) {
        if (slot == 8)
            return List.of(new Choice(this, Item.CLOSE, true, 0));
        if (this.kind == Kind.ROOT) {
            // The root's right arrow is always shown but disabled.
            if (slot == 7)
                return List.of(new Choice(this, Item.RIGHT, false, 0));
            if (slot != 0 && slot != 1)
                return List.of(new Choice(this, Item.EMPTY, false, 0));

            var child = slot == 0 ? this.players : this.teams;
            var item = slot == 0 ? Item.ROOT_PLAYERS : Item.ROOT_TEAMS;
            var choices = new ArrayList<Choice>();
            // A root list slot is enabled only when that child list's first row exists, so the
            // state splits on that row.
            var empty = child.absent(child.row(0));
            if (empty != null)
                choices.add(new Choice(rootChild(slot, empty), item, false, 0));
            var present = child.present(child.row(0));
            if (present != null)
                choices.add(new Choice(rootChild(slot, present), item, true, 0));
            return choices;
        }

        var row = this.rows.row(slot);
        // Slot 7 of a list is the right arrow, enabled only when a row exists there, which the
        // pages track as that row.
        if (slot == 7) {
            var choices = new ArrayList<Choice>();
            var empty = this.rows.absent(row);
            if (empty != null)
                choices.add(new Choice(withRows(empty), Item.RIGHT, false, row));
            var present = this.rows.present(row);
            if (present != null)
                choices.add(new Choice(withRows(present), Item.RIGHT, true, row));
            return choices;
        }
        if (slot == 0) {
            var choices = new ArrayList<Choice>();
            // The bounds 1 and MAX_PAGE split the current page variable into "not the first
            // page", where slot 0 is a LEFT arrow, and the first page, where slot 0 is an ordinary
            // row.
            var previous = this.rows.currentPage(1, MenuPages.MAX_PAGE);
            if (previous != null)
                choices.add(new Choice(withRows(previous), Item.LEFT, true, row));
            var first = this.rows.currentPage(0, 0);
            if (first != null)
                choices.addAll(withRows(first).row(row));
            return choices;
        }
        return row(row);
    }

    /**
     * Splits a row into absent (EMPTY, disabled) and present cases. A present team is always
     * enabled; a present player splits again on whether it is enabled.
     */
    private List<Choice> row(long id) {
        var choices = new ArrayList<Choice>();
        var empty = this.rows.absent(id);
        if (empty != null)
            choices.add(new Choice(withRows(empty), Item.EMPTY, false, id));

        var present = this.rows.present(id);
        if (present == null)
            return choices;
        if (this.kind == Kind.TEAMS) {
            choices.add(new Choice(withRows(present), Item.TEAM, true, id));
            return choices;
        }

        for (var enabled : new boolean[]{false, true}) {
            var page = present.enabled(id, enabled);
            if (page != null)
                choices.add(new Choice(withRows(page), Item.PLAYER, enabled, id));
        }
        return choices;
    }

    private CarriedMenu withRows(Rows replacement) {
        // Returns the same instance when nothing changes, so equal results keep their identity and
        // avoid allocation. A null replacement is rejected.
        if (Objects.equals(this.rows, replacement))
            return this;
        return new CarriedMenu(this.upcoming, this.kind, this.selected, Objects.requireNonNull(replacement), this.players, this.teams);
    }

    private CarriedMenu selected(int replacement) {
        return this.selected == replacement ? this : new CarriedMenu(this.upcoming, this.kind, replacement, this.rows, this.players, this.teams);
    }

    /**
     * Root states hold no rows. This replaces only the child list belonging to slot 0 (players) or
     * slot 1 (teams).
     */
    private CarriedMenu rootChild(int slot, Rows replacement) {
        var current = slot == 0 ? this.players : this.teams;
        if (Objects.equals(current, replacement))
            return this;
        return new CarriedMenu(this.upcoming, this.kind, this.selected, null, slot == 0 ? replacement : this.players, slot == 1 ? replacement : this.teams);
    }

    private static List<Outcome> unique(List<Outcome> outcomes) {
        return List.copyOf(new LinkedHashSet<>(outcomes.stream().map(Outcome::compact).toList()));
    }

    /**
     * True when both states agree on every scalar and each page set of this state contains the
     * other's. A null page set matches only a null one.
     */
    boolean contains(CarriedMenu other) {
        if (this == other)
            return true;
        return this.upcoming == other.upcoming && this.kind == other.kind && this.selected == other.selected
            && CarriedMenu.contains(this.rows, other.rows) && CarriedMenu.contains(this.players, other.players)
            && CarriedMenu.contains(this.teams, other.teams);
    }

    private static boolean contains(Rows wider, Rows narrower) {
        return wider == null ? narrower == null : narrower != null && wider.pages.contains(narrower.pages);
    }

    @Override
    public boolean equals(Object value) {
        if (this == value)
            return true;
        // The cached hash is compared first so that most unequal states are rejected without
        // comparing pages.
        return value instanceof CarriedMenu other
            && this.hash == other.hash
            && this.upcoming == other.upcoming
            && this.kind == other.kind
            && this.selected == other.selected
            && Objects.equals(this.rows, other.rows)
            && Objects.equals(this.players, other.players)
            && Objects.equals(this.teams, other.teams);
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    /**
     * As used here: NONE when nothing happened, REFRESH on menu interaction, and CLEAR when the
     * menu closes or expires.
     */
    public enum TimeEffect {
        NONE,
        REFRESH,
        CLEAR
    }

    /**
     * emittedRow is non-null only when a player row was activated.
     */
    public record Outcome(CarriedMenu state, Long emittedRow, TimeEffect time) {
        private Outcome compact() {
            if (this.state.rows == null)
                return this;
            // Compaction can renumber rows, so the emitted row is remapped through the compacted
            // result.
            var compacted = this.state.rows.pages.compact();
            return new Outcome(this.state.withRows(new Rows(compacted.pages())),
                emittedRow == null ? null : compacted.row(emittedRow),
                time
            );
        }

        /**
         * Narrows the state to one consistent with the emitted row being observed as the given
         * UUID. The result is empty when no row was emitted or the observation cannot hold.
         */
        public Optional<Outcome> observe(UUID owner) {
            if (this.emittedRow == null)
                return Optional.empty();
            var rows = this.state.rows.observe(this.emittedRow, owner);
            return rows == null ? Optional.empty() : Optional.of(new Outcome(this.state.withRows(rows), this.emittedRow, this.time));
        }
    }

    /// Inclusive bounds on an unsigned 32-bit click count.
    public record Actions(long minimum, long maximum) {
        /**
         * The largest unsigned 32-bit value, 4294967295.
         */
        public static final long MAXIMUM = (1L << 32) - 1;

        public Actions {
            if (minimum < 0 || minimum > maximum || maximum > MAXIMUM)
                throw new IllegalArgumentException("unsigned key click count");
        }

        public static Actions exactly(long count) {
            return new Actions(count, count);
        }
    }

    /**
     * repetitions is the press range for an emitted row. subtractPage names the page variable that
     * absorbs those presses, and reopen is the press range left over after closing.
     */
    public record Repetition(CarriedMenu state, Long emittedRow, Actions repetitions, Integer subtractPage, Actions reopen, TimeEffect time) {
        private Repetition compact() {
            if (this.state.rows == null)
                return this;
            // The referenced page variable must survive compaction, and its index is remapped
            // through variables().
            var referenced = this.subtractPage == null ? new int[0] : new int[]{this.subtractPage};
            var compacted = this.state.rows.pages.compact(referenced);
            return new Repetition(
                this.state.withRows(new Rows(compacted.pages())),
                this.emittedRow == null ? null : compacted.row(this.emittedRow),
                this.repetitions,
                this.subtractPage == null ? null : compacted.variables()[this.subtractPage],
                this.reopen,
                this.time
            );
        }

        /// Narrows this repetition to a run of the given number of identical UUID observations.
        public Optional<Repetition> observe(UUID owner, long repetitions) {
            // A UUID must accompany a nonzero run and must be absent from an empty run; counts are
            // unsigned 32-bit.
            if (repetitions < 0 || repetitions > Actions.MAXIMUM || owner == null != (repetitions == 0))
                throw new IllegalArgumentException("compressed UUID run");
            // With no emitted row, only an empty run matches.
            if (this.emittedRow == null)
                return repetitions == 0 ? Optional.of(this) : Optional.empty();
            if (repetitions == 0)
                return Optional.empty();

            var rows = this.state.rows.pages;
            if (this.subtractPage == null) {
                if (repetitions < this.repetitions.minimum || repetitions > this.repetitions.maximum)
                    return Optional.empty();
            } else {
                // The page variable must lie between minimum − n and maximum − n, where n is the
                // observed count. For example, a range of 3 to 10 with n = 4 gives bounds −1 to 6.
                rows = rows.pageVariable(this.subtractPage, this.repetitions.minimum - repetitions, this.repetitions.maximum - repetitions);
                if (rows == null)
                    return Optional.empty();
            }
            rows = rows.observe(this.emittedRow, owner);
            return rows == null
                ? Optional.empty()
                : Optional.of(new Repetition(this.state.withRows(new Rows(rows)), this.emittedRow, Actions.exactly(repetitions), null, this.reopen, this.time).compact());
        }
    }

    private enum Item {
        EMPTY,
        ROOT_PLAYERS,
        ROOT_TEAMS,
        TEAM,
        PLAYER,
        LEFT,
        RIGHT,
        CLOSE
    }

    /**
     * The item shown in a slot, under the narrowed state in which it is shown. row is the pages'
     * row identifier.
     */
    private record Choice(CarriedMenu state, Item item, boolean enabled, long row) {
    }

    /**
     * A pending scroll step: the state reached so far and the next slot to try.
     */
    private record Scroll(CarriedMenu state, int slot) {
    }
}
