/*
 * Tracks every spectator-menu state a player might be in, each paired with a MenuTime, and
 * advances that set of alternatives through hotbar keys, repeated action keys, combined keybinds,
 * scrolls and rendering. Each transition builds a new immutable SpectatorGui whose histories pass
 * through unique(), which drops duplicates and merges or discards histories that others cover. A
 * pending eventFloor set by after() is only applied by timed(), and every transition calls timed()
 * first. Public transitions return an Observation: a CALCULATED projection that keeps every
 * outcome over SOURCE_TIME, and a MATCHING projection kept only where it agrees with the reported
 * target and readings.
 */
package ac.epsilon.player;

import ac.epsilon.entity.Entities;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Timed, mutually exclusive possible-GUI family. */
public final class SpectatorGui {
	/**
	 * Shared instance with no histories, returned whenever a transition starts from or ends with
	 * nothing.
	 */
	private static final SpectatorGui EMPTY = new SpectatorGui(List.of());

	/**
	 * CALCULATED advances clocks over SOURCE_TIME and keeps every outcome; MATCHING uses the
	 * caller's readings and drops outcomes that disagree with the reported target.
	 */
	private enum Projection {
		CALCULATED,
		MATCHING
	}

	/**
	 * Captured holds one concrete state, Paged a family of states indexed by rank, and Inherited a
	 * CarriedMenu that has no captured profiles.
	 */
	private sealed interface Menu permits Captured, Paged, Inherited {}
	private record Captured(SpectatorMenuState<Entities.Info> state) implements Menu {}
	private record Paged(SpectatorMenuState.PageFamily<Entities.Info> states) implements Menu {}
	private record Inherited(CarriedMenu state) implements Menu {}
	private record History(Menu menu, MenuTime time) {}
	/**
	 * One successor of a key press: known is the teleport target produced by a captured menu,
	 * inherited is the carried outcome, and active decides whether the history's time is refreshed
	 * or cleared.
	 */
	private record Change(
		Menu menu,
		UUID known,
		CarriedMenu.Outcome inherited,
		boolean active
	) {}
	/**
	 * Widest bounds used as the clock for CALCULATED, so that projection is not narrowed by any
	 * actual reading.
	 */
	private static final MenuTime.Bounds SOURCE_TIME = new MenuTime.Bounds(
		Long.MIN_VALUE / 1_000_000L,
		Long.MAX_VALUE / 1_000_000L
	);

	/**
	 * Alternatives in the group order produced by unique(); an empty list means no state is
	 * possible.
	 */
	private final List<History> histories;
	/**
	 * Profiles referenced by Captured and Paged menus, in history order; when empty, copy() and
	 * profileAttachments() can return at once.
	 */
	private final List<Entities.Info> capturedProfiles;
	/**
	 * Lower bound not yet applied to histories; zero means none is pending, and timed() applies
	 * any other value.
	 */
	private final long eventFloor;
	/**
	 * Cached only when no profiles are captured; otherwise hashCode() recomputes from histories on
	 * each call.
	 */
	private final Integer immutableHash;

	/**
	 * Under MATCHING, decides whether a history survives a key press given the reported target,
	 * and may narrow an inherited menu.
	 */
	private record Emission(History history, UUID known, CarriedMenu.Outcome inherited) {
		/**
		 * True when the press would send something: a known teleport target, or an inherited
		 * outcome that emitted a row.
		 */
		boolean sends() {
			return known != null || inherited != null && inherited.emittedRow() != null;
		}

		/**
		 * With no report, only histories that would not send survive; with a known target it must
		 * equal the report; otherwise the inherited outcome decides and may replace the state.
		 * Null means the history is dropped.
		 */
		History observe(UUID report) {
			if (report == null) return sends() ? null : history;
			if (known != null) return known.equals(report) ? history : null;
			if (inherited == null) return null;
			return inherited.observe(report)
				.map(next -> new History(new Inherited(next.state()), history.time))
				.orElse(null);
		}
	}

	public record Observation(SpectatorGui calculated, SpectatorGui matching) {}
	/**
	 * Both the target and the time of a report are required; the constructor throws on null.
	 */
	public record Report(UUID target, MenuTime.Reading time) {
		public Report {
			Objects.requireNonNull(target);
			Objects.requireNonNull(time);
		}
	}
	/**
	 * Hint read by preferred() to find which alternatives could reach this target.
	 */
	public record TargetHint(UUID target) implements Relation.Hint {
		public TargetHint {
			Objects.requireNonNull(target);
		}
	}
	/**
	 * NumberedReport says whether a report could have arrived during the numbered keys; ActionKeys
	 * says whether action keys could still fire then (see reportedKeybinds).
	 */
	public enum NumberedReport { POSSIBLE, IMPOSSIBLE }
	public enum ActionKeys { AVAILABLE, DRAINED_BY_ITEM_USE }

	/** One unresolved keybind attempt. |reports| is the possible action repetitions. */
	public record Keybinds(
		List<Report> reports,
		NumberedReport numberedReport,
		ActionKeys actionKeys,
		MenuTime.Reading numberedTime,
		MenuTime.Reading actionTime
	) {
		/**
		 * Copies the reports so later changes to the caller's list cannot reach this record;
		 * List.copyOf also rejects null elements.
		 */
		public Keybinds {
			reports = List.copyOf(reports);
		}
	}
	/**
	 * Result of running the action key a range of times. Captured results set only captured,
	 * Inherited results set only inherited, and the Paged cases set neither.
	 */
	private record RepeatedChange(
		Menu menu,
		CarriedMenu.Repetition inherited,
		SpectatorMenuState.Repetition<Entities.Info> captured,
		CarriedMenu.TimeEffect time
	) {
		/**
		 * Checks the outcome against count reports of target: inherited outcomes delegate and may
		 * refine the state, captured ones ask matches, and a bare Paged change survives only when
		 * no reports were counted, e.g. count 0 keeps it and count 2 drops it.
		 */
		Menu observe(UUID target, long count) {
			if (inherited != null) return inherited.observe(target, count)
				.map(next -> (Menu) new Inherited(next.state()))
				.orElse(null);
			if (captured != null) return captured.matches(target, count) ? menu : null;
			return count == 0L ? menu : null;
		}
	}

	/**
	 * Gathers the profiles of every menu. With none, the hash is cached as 31 times the list hash,
	 * which equals hashCode() because Long.hashCode(0) is 0.
	 */
	private SpectatorGui(List<History> histories) {
		this.histories = histories;
		this.eventFloor = 0L;
		var profiles = new java.util.ArrayList<Entities.Info>();
		for (var history : histories) profiles(history.menu, profiles);
		this.capturedProfiles = List.copyOf(profiles);
		this.immutableHash = profiles.isEmpty() ? 31 * histories.hashCode() : null;
	}

	/**
	 * Shares the source's lists and changes only the floor; the cached hash uses the same formula
	 * as hashCode().
	 */
	private SpectatorGui(SpectatorGui source, long eventFloor) {
		this.histories = source.histories;
		this.capturedProfiles = source.capturedProfiles;
		this.eventFloor = eventFloor;
		this.immutableHash = capturedProfiles.isEmpty()
			? 31 * histories.hashCode() + Long.hashCode(eventFloor)
			: null;
	}

	public static SpectatorGui initial(ac.epsilon.session.Client player) {
		return initial(player.rechecksSpectatorMenuTargets());
	}

	/**
	 * Under a nominal clock policy, the initial histories are moved before the connection window.
	 */
	public static SpectatorGui initial(ac.epsilon.session.Client player, ac.epsilon.session.ClockPolicy policy) {
		var initial = initial(player);
		return policy.nominal() ? initial.beforeConnection() : initial;
	}

	/**
	 * Inactive histories only switch to the nominal clock; each active one is split by before()
	 * into every timing the nominal window allows, and each timing becomes its own history.
	 */
	private SpectatorGui beforeConnection() {
		var next = new java.util.ArrayList<History>();
		for (var history : histories) {
			if (!history.time.active()) {
				next.add(new History(history.menu, history.time.nominalClock()));
				continue;
			}
			for (var timing : history.time.before(new MenuTime.NominalWindow(0L, 0L))) {
				next.add(new History(history.menu, timing));
			}
		}
		return unique(next);
	}

	/**
	 * Each initial CarriedMenu becomes an Inherited history, with the inherited selection timing
	 * when active and a closed timing otherwise; orElseThrow fails if no selection exists at that
	 * bound.
	 */
	private static SpectatorGui initial(boolean recheckMode) {
		var inherited = MenuTime.inherited().selectionAtLeast(-9_223_372_036_804L).orElseThrow();
		var histories = CarriedMenu.initial(recheckMode).stream()
			.map(menu -> new History(
				new Inherited(menu),
				menu.active() ? inherited : MenuTime.closed()
			))
			.toList();
		return new SpectatorGui(histories);
	}

	/**
	 * One captured closed menu whose availability follows the player's recheck setting.
	 */
	public static SpectatorGui closed(ac.epsilon.session.Client player) {
		return new SpectatorGui(List.of(new History(new Captured(
			SpectatorMenuState.closed(availability(player))
		), MenuTime.closed())));
	}

	/**
	 * Players that recheck targets use CURRENT_MODE; all others use CAPTURED.
	 */
	private static SpectatorMenuState.PlayerAvailability availability(ac.epsilon.session.Client player) {
		return player.rechecksSpectatorMenuTargets()
			? SpectatorMenuState.PlayerAvailability.CURRENT_MODE
			: SpectatorMenuState.PlayerAvailability.CAPTURED;
	}

	int alternatives() {
		return histories.size();
	}

	/**
	 * Wraps the single history at index and puts the pending floor back; an index outside
	 * histories makes List.get throw.
	 */
	SpectatorGui alternative(int index) {
		return new SpectatorGui(List.of(histories.get(index))).after(eventFloor);
	}

	/**
	 * Returns runs of consecutive indexes whose menu could lead to the first TargetHint's target;
	 * with no such hint it returns nothing. For example, flags F,T,T,F,T give the spans (1,2) and
	 * (4,4).
	 */
	List<Relation.Span> preferred(Relation.Hints hints) {
		UUID target = null;
		for (var hint : hints.values()) {
			if (hint instanceof TargetHint report) {
				target = report.target();
				break;
			}
		}
		if (target == null) return List.of();
		// Copied into a final local so the lambdas below can use it.
		final UUID reported = target;
		var ranks = new java.util.ArrayList<Relation.Span>();
		int start = -1;
		for (int i = 0; i < histories.size(); i++) {
			boolean preferred = switch (histories.get(i).menu) {
				case Inherited inherited -> inherited.state().active()
					&& inherited.state().hotbarAction().stream().anyMatch(
						outcome -> outcome.observe(reported).isPresent()
					);
				// Asks an active captured menu which target its action key would teleport to,
				// using an empty opening.
				case Captured captured -> captured.state().active()
					&& reported.equals(captured.state().hotbarAction(
						() -> new SpectatorMenuState.Opening<>(List.of(), List.of()),
						SpectatorGui::spectator,
						info -> info.uuid
					).teleport());
				// A paged family is preferred when any of its profiles has the reported uuid.
				case Paged paged -> {
					var profiles = new java.util.ArrayList<Entities.Info>();
					paged.states().profiles(profiles);
					yield profiles.stream().anyMatch(info -> reported.equals(info.uuid));
				}
			};
			if (preferred && start < 0) start = i;
			if (!preferred && start >= 0) {
				ranks.add(new Relation.Span(start, i - 1));
				start = -1;
			}
		}
		// Closes a run that reaches the last history.
		if (start >= 0) ranks.add(new Relation.Span(start, histories.size() - 1));
		return List.copyOf(ranks);
	}

	public boolean isEmpty() {
		return histories.isEmpty();
	}

	/** Removes possible GUI states whose effects were all stamped before {@code earliest}. */
	public SpectatorGui after(long earliest) {
		// The floor only rises: an earlier or equal value returns this unchanged, and filtering
		// waits until timed().
		return earliest <= eventFloor ? this : new SpectatorGui(this, earliest);
	}

	/**
	 * Applies the floor, splits each time by the reading, merges the results and then restores the
	 * floor as pending.
	 */
	SpectatorGui clockSample(MenuTime.Reading reading) {
		var sampled = new java.util.ArrayList<History>();
		for (var history : timed().histories) {
			for (var time : history.time.sample(reading)) {
				sampled.add(new History(history.menu, time));
			}
		}
		return unique(sampled).after(eventFloor);
	}

	/**
	 * Applies the pending floor to each time; histories with no time left vanish, and the result
	 * has floor zero.
	 */
	private SpectatorGui timed() {
		return eventFloor == 0L ? this : unique(histories.stream()
			.flatMap(history -> history.time.after(eventFloor).stream()
				.map(time -> new History(history.menu, time)))
			.toList());
	}

	/**
	 * Histories with the same floor are concatenated, merged and given that floor back; with
	 * different floors both sides are first made concrete through timed().
	 */
	public SpectatorGui union(SpectatorGui other) {
		if (this == other || other.isEmpty()) return this;
		if (isEmpty()) return other;
		if (eventFloor != other.eventFloor) return timed().union(other.timed());
		var combined = new java.util.ArrayList<History>(histories.size() + other.histories.size());
		combined.addAll(histories);
		combined.addAll(other.histories);
		return unique(combined).after(eventFloor);
	}

	/**
	 * Rebinds the profiles held by Captured and Paged menus through frame, keeping times and the
	 * floor; Inherited menus hold no profiles and are kept as they are.
	 */
	public SpectatorGui copy(Entities.InfoCopies frame) {
		if (capturedProfiles.isEmpty()) return this;
		return new SpectatorGui(histories.stream()
			.map(history -> new History(switch (history.menu) {
				case Captured menu -> new Captured(menu.state().rebind(frame::copy));
				case Paged menu -> new Paged(menu.states().rebind(frame::copy));
				case Inherited menu -> menu;
			}, history.time))
			.toList()).after(eventFloor);
	}

	/**
	 * One flag per captured profile, true only when the entity table still maps its uuid to that
	 * same instance.
	 */
	List<Boolean> profileAttachments(Entities entities) {
		if (capturedProfiles.isEmpty()) return List.of();
		var attached = new java.util.ArrayList<Boolean>();
		for (var info : capturedProfiles) {
			attached.add(entities.profiles.get(info.uuid) == info);
		}
		return attached;
	}

	/** Send possibility and target match for hotbar |slot|. */
	public Observation selected(
		int slot,
		UUID report,
		ac.epsilon.session.Client player,
		MenuTime.Reading reading,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		// Only hotbar slots 0 to 8 are accepted; the slot -1 is kept for the action key.
		if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot");
		return key(slot, report, player, reading, opening);
	}

	public Observation action(
		UUID report,
		ac.epsilon.session.Client player,
		MenuTime.Reading reading,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		return key(-1, report, player, reading, opening);
	}

	private Observation key(
		int slot,
		UUID report,
		ac.epsilon.session.Client player,
		MenuTime.Reading reading,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		return new Observation(
			key(slot, report, player, reading, opening, Projection.CALCULATED),
			key(slot, report, player, reading, opening, Projection.MATCHING)
		);
	}

	/**
	 * Each history fans out into its changes; active changes refresh the time and others clear it,
	 * either of which may give several times. MATCHING then filters each result through Emission
	 * with the report.
	 */
	private SpectatorGui key(
		int slot,
		UUID report,
		ac.epsilon.session.Client player,
		MenuTime.Reading reading,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening,
		Projection projection
	) {
		if (eventFloor != 0L) {
			return timed().key(slot, report, player, reading, opening, projection);
		}
		if (isEmpty()) {
			return EMPTY;
		}
		var next = new java.util.ArrayList<History>();
		var clock = projection == Projection.CALCULATED ? SOURCE_TIME : reading;
		for (var history : histories) {
			for (var change : key(history, slot, player, opening)) {
				var timed = change.active ? history.time.refresh(clock) : history.time.clear(clock);
				for (var time : timed) {
					var result = new History(change.menu, time);
					if (projection == Projection.MATCHING) {
						result = new Emission(
							result,
							change.known,
							change.inherited
						).observe(report);
					}
					if (result != null) next.add(result);
				}
			}
		}
		return unique(next);
	}

	/**
	 * Lists the successors of one history for a slot, where a negative slot means the action key.
	 */
	private static List<Change> key(
		History history,
		int slot,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		return switch (history.menu) {
			case Paged paged -> {
				// A paged family at selection 7 moves right by exactly one action on slot 7 or the
				// action key, giving one active change that carries no target.
				if ((slot < 0 || slot == 7) && paged.states().selected() == 7) {
					yield List.of(new Change(
						new Paged(paged.states().right(CarriedMenu.Actions.exactly(1L))),
						null,
						null,
						true
					));
				}
				// Otherwise the family is expanded rank by rank and each state is pressed as its
				// own captured menu.
				var changes = new java.util.ArrayList<Change>();
				for (long rank = 0; rank < paged.states().size(); rank++) {
					changes.addAll(key(new History(
						new Captured(paged.states().at(rank)),
						history.time
					), slot, player, opening));
				}
				yield changes;
			}
			case Inherited inherited -> {
				// An inactive inherited menu acts as a freshly closed captured menu.
				if (!inherited.state().active()) {
					yield key(
						new History(
							new Captured(SpectatorMenuState.closed(availability(player))),
							history.time
						),
						slot,
						player,
						opening
					);
				}
				var outcomes = new java.util.ArrayList<Change>();
				var choices = slot < 0
					? inherited.state().hotbarAction()
					: inherited.state().hotbarSelected(slot);
				for (var outcome : choices) {
					outcomes.add(new Change(
						new Inherited(outcome.state()),
						null,
						outcome,
						outcome.state().active()
					));
				}
				yield outcomes;
			}
			// A captured menu gives one change whose known target is the teleport the press
			// produced.
			case Captured captured -> {
				var result = slot < 0
					? captured.state().hotbarAction(opening, SpectatorGui::spectator, info -> info.uuid)
					: captured.state().hotbarSelected(
						slot,
						opening,
						SpectatorGui::spectator,
						info -> info.uuid
					);
				yield List.of(new Change(
					new Captured(result.state()),
					result.teleport(),
					null,
					result.state().active()
				));
			}
		};
	}

	public Observation actionLoop(
		CarriedMenu.Actions memory,
		java.util.List<Report> reports,
		ac.epsilon.session.Client player,
		MenuTime.Reading reading,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		return new Observation(
			actionLoop(memory, reports, player, reading, opening, Projection.CALCULATED),
			actionLoop(memory, reports, player, reading, opening, Projection.MATCHING)
		);
	}

	/**
	 * memory is the range of repetitions. CALCULATED keeps every change; MATCHING needs every
	 * report to name one target and keeps only changes consistent with that many reports.
	 */
	private SpectatorGui actionLoop(
		CarriedMenu.Actions memory,
		java.util.List<Report> reports,
		ac.epsilon.session.Client player,
		MenuTime.Reading reading,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening,
		Projection projection
	) {
		if (eventFloor != 0L) {
			return timed().actionLoop(memory, reports, player, reading, opening, projection);
		}
		if (isEmpty()) {
			return EMPTY;
		}
		var target = reports.isEmpty() ? null : reports.getFirst().target;
		// True for an empty list, where target is null and the count is zero; mixed targets leave
		// MATCHING with nothing.
		var oneTarget = reports.stream().allMatch(report -> report.target.equals(target));
		var next = new java.util.ArrayList<History>();
		for (var history : histories) {
			for (var change : repeated(history.menu, memory, player, opening)) {
				if (projection == Projection.CALCULATED) {
					for (var time : advanceTime(history.time, change.time, SOURCE_TIME)) {
						next.add(new History(change.menu, time));
					}
					continue;
				}
				if (!oneTarget) continue;
				var observed = change.observe(target, reports.size());
				if (observed == null) continue;
				java.util.List<MenuTime> timed;
				// With no reports the change's own time effect applies at reading; otherwise the
				// time is refreshed once at each report's reading in order, so two reports give
				// two successive refreshes, each able to fan out.
				if (reports.isEmpty()) {
					timed = advanceTime(history.time, change.time, reading);
				} else {
					var exact = java.util.List.of(history.time);
					for (var report : reports) {
						exact = exact.stream()
							.flatMap(time -> time.refresh(report.time).stream())
							.toList();
					}
					timed = exact;
				}
				for (var time : timed) next.add(new History(observed, time));
			}
		}
		return unique(next);
	}

	public Observation keybinds(
		Keybinds input,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		return new Observation(
			calculateKeybinds(input, player, opening),
			matchKeybinds(input, player, opening)
		);
	}

	/** Calculates every state the combined key actions could leave, with no report uncertainty. */
	public SpectatorGui calculateKeybinds(
		Keybinds input,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		if (eventFloor != 0L) {
			return timed().calculateKeybinds(input, player, opening);
		}
		return silentKeybinds(input, player, opening, Projection.CALCULATED);
	}

	public SpectatorGui matchKeybinds(
		Keybinds input,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		if (eventFloor != 0L) {
			return timed().matchKeybinds(input, player, opening);
		}
		// With no reports the silent path applies; otherwise reportedKeybinds tracks where the
		// first report may have been consumed.
		return input.reports.isEmpty()
			? silentKeybinds(input, player, opening, Projection.MATCHING)
			: reportedKeybinds(input, player, opening, Projection.MATCHING);
	}

	/**
	 * Active inherited menus are compiled into CarriedKeys steps; every other history, including
	 * inactive inherited ones, is sent through reportedKeybinds with the same projection.
	 */
	private SpectatorGui silentKeybinds(
		Keybinds input,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening,
		Projection projection
	) {
		var next = new java.util.ArrayList<History>();
		var times = projection == Projection.CALCULATED
			? new KeyTimes(SOURCE_TIME, SOURCE_TIME)
			: new KeyTimes(input.numberedTime, input.actionTime);
		var reports = projection == Projection.CALCULATED
			? CarriedKeys.Reports.CALCULATED
			: CarriedKeys.Reports.ABSENT;
		var captured = new java.util.ArrayList<History>();
		for (var history : histories) {
			if (history.menu instanceof Inherited inherited && inherited.state().active()) {
				appendCompiled(next, history, inherited.state().keybinds(
					input.actionKeys,
					reports,
					times.timing
				), times, player, opening);
			} else {
				captured.add(history);
			}
		}
		if (!captured.isEmpty()) {
			next.addAll(new SpectatorGui(List.copyOf(captured))
				.reportedKeybinds(input, player, opening, projection).histories);
		}
		return unique(next);
	}

	/**
	 * A step either keeps its carried menu or lands in a newly opened captured menu, built once
	 * from a closed state and shared by all such steps; each step's time passes through times.
	 */
	private static void appendCompiled(
		List<History> output,
		History history,
		List<CarriedKeys.Step> steps,
		KeyTimes times,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		Menu fresh = null;
		for (var step : steps) {
			var menu = step.target() instanceof CarriedKeys.Retained retained
				? (Menu) new Inherited(retained.menu())
				: fresh != null
					? fresh
					: (fresh = new Captured(SpectatorMenuState.<Entities.Info>closed(availability(player))
						.hotbarAction(opening, SpectatorGui::spectator, info -> info.uuid).state()));
			for (var next : times.apply(history.time, step.numbered(), step.action())) {
				output.add(new History(menu, next));
			}
		}
	}

	/**
	 * Caches, per previous MenuTime, the times produced by each pair of numbered and action
	 * effects; ONE_WINDOW is chosen when both readings are equal.
	 */
	private static final class KeyTimes {
		/**
		 * The exhaustive switch in advanceTime has three cases, so the cache array holds nine
		 * slots.
		 */
		private static final int EFFECTS = CarriedMenu.TimeEffect.values().length;

		private final MenuTime.Reading numberedTime;
		private final MenuTime.Reading actionTime;
		private final CarriedKeys.Timing timing;
		private final java.util.HashMap<MenuTime, java.util.List<MenuTime>[]> results =
			new java.util.HashMap<>();

		KeyTimes(MenuTime.Reading numberedTime, MenuTime.Reading actionTime) {
			this.numberedTime = numberedTime;
			this.actionTime = actionTime;
			timing = numberedTime.equals(actionTime)
				? CarriedKeys.Timing.ONE_WINDOW
				: CarriedKeys.Timing.TWO_WINDOWS;
		}

		List<MenuTime> apply(
			MenuTime previous,
			CarriedMenu.TimeEffect numbered,
			CarriedMenu.TimeEffect action
		) {
			var alternatives = results.computeIfAbsent(previous, ignored -> effects());
			// Row-major slot: numbered ordinal 1 and action ordinal 2 give 1*3+2=5.
			int index = numbered.ordinal() * EFFECTS + action.ordinal();
			var saved = alternatives[index];
			if (saved != null) return saved;
			var calculated = new java.util.ArrayList<MenuTime>();
			// The numbered effect is applied at numberedTime first, then the action effect at
			// actionTime to each result.
			for (var next : advanceTime(previous, numbered, numberedTime)) {
				calculated.addAll(advanceTime(next, action, actionTime));
			}
			return alternatives[index] = List.copyOf(calculated);
		}

		/**
		 * Generic arrays cannot be created directly, so a raw array is made and cast unchecked.
		 */
		private static java.util.List<MenuTime>[] effects() {
			java.util.List[] alternatives = new java.util.List<?>[EFFECTS * EFFECTS];
			return (java.util.List<MenuTime>[]) alternatives;
		}
	}

	private SpectatorGui reportedKeybinds(
		Keybinds input,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening,
		Projection projection
	) {
		// If action keys are still available during numbered keys, any count of actions up to
		// Actions.MAXIMUM may have run; otherwise exactly none.
		var duringNumbered = input.actionKeys == ActionKeys.AVAILABLE
			? new CarriedMenu.Actions(0, CarriedMenu.Actions.MAXIMUM)
			: CarriedMenu.Actions.exactly(0);
		// CALCULATED unions the set with its own press result for slots 0 to 8 in turn, covering
		// every ascending subset of slots pressed at most once, then runs the action loop without
		// reports.
		if (projection == Projection.CALCULATED) {
			var calculated = this;
			for (int slot = 0; slot < 9; slot++) {
				calculated = calculated.union(calculated.key(
					slot,
					null,
					player,
					SOURCE_TIME,
					opening,
					projection
				));
			}
			return calculated.actionLoop(
				duringNumbered,
				List.of(),
				player,
				SOURCE_TIME,
				opening,
				projection
			);
		}
		// noEarlyReport holds states in which no report has been consumed yet; earlyReport holds
		// states in which a numbered key already produced the first report.
		var noEarlyReport = this;
		var earlyReport = EMPTY;
		for (int slot = 0; slot < 9; slot++) {
			var nextEarly = earlyReport.union(earlyReport.key(
				slot,
				null,
				player,
				input.numberedTime,
				opening,
				projection
			));
			if (input.numberedReport == NumberedReport.POSSIBLE && !input.reports.isEmpty()) {
				var first = input.reports.getFirst();
				// Uses noEarlyReport from before this slot's silent press, so the report-producing
				// press and the silent press are alternatives for the same slot.
				nextEarly = nextEarly.union(noEarlyReport.key(
					slot,
					first.target,
					player,
					first.time,
					opening,
					projection
				));
			}
			noEarlyReport = noEarlyReport.union(noEarlyReport.key(
				slot,
				null,
				player,
				input.numberedTime,
				opening,
				projection
			));
			earlyReport = nextEarly;
		}
		var matching = noEarlyReport.actionLoop(
			duringNumbered,
			input.reports,
			player,
			input.actionTime,
			opening,
			projection
		);
		// States that consumed the first report during numbered keys have only the remaining
		// reports left for the action loop.
		return input.reports.isEmpty() ? matching : matching.union(earlyReport.actionLoop(
			duringNumbered,
			input.reports.subList(1, input.reports.size()),
			player,
			input.actionTime,
			opening,
			projection
		));
	}

	/**
	 * NONE keeps the time, REFRESH and CLEAR may each give several times at the reading.
	 */
	private static List<MenuTime> advanceTime(
		MenuTime previous,
		CarriedMenu.TimeEffect effect,
		MenuTime.Reading reading
	) {
		return switch (effect) {
			case NONE -> List.of(previous);
			case REFRESH -> previous.refresh(reading);
			case CLEAR -> previous.clear(reading);
		};
	}

	private static List<RepeatedChange> repeated(
		Menu menu,
		CarriedMenu.Actions memory,
		ac.epsilon.session.Client player,
		java.util.function.Supplier<SpectatorMenuState.Opening<Entities.Info>> opening
	) {
		var changes = new java.util.ArrayList<RepeatedChange>();
		switch (menu) {
			// Each family reachable by repeated action presses is wrapped singly or as a Paged
			// menu.
			case Captured captured -> {
				for (var result : captured.state().hotbarActions(
					memory,
					opening,
					SpectatorGui::spectator,
					info -> info.uuid
				)) {
					changes.add(new RepeatedChange(
						captured(result.states()),
						null,
						result,
						result.time()
					));
				}
			}
			case Paged paged -> {
				// Off selection 7, the family is expanded rank by rank.
				if (paged.states().selected() != 7) {
					for (long rank = 0; rank < paged.states().size(); rank++) {
						changes.addAll(repeated(
							new Captured(paged.states().at(rank)),
							memory,
							player,
							opening
						));
					}
					break;
				}
				// At selection 7, zero presses keep the menu untouched, and at least one press
				// moves right with a refresh; for example memory 0..3 gives both the kept menu and
				// right over 1..3.
				if (memory.minimum() == 0L) {
					changes.add(new RepeatedChange(menu, null, null, CarriedMenu.TimeEffect.NONE));
				}
				if (memory.maximum() > 0L) {
					var positive = new CarriedMenu.Actions(
						Math.max(1L, memory.minimum()),
						memory.maximum()
					);
					changes.add(new RepeatedChange(
						captured(paged.states().right(positive)),
						null,
						null,
						CarriedMenu.TimeEffect.REFRESH
					));
				}
			}
			case Inherited inherited -> {
				if (!inherited.state().active()) {
					return repeated(
						new Captured(SpectatorMenuState.closed(availability(player))),
						memory,
						player,
						opening
					);
				}
				for (var result : inherited.state().hotbarActions(memory)) {
					// An outcome that reopens continues as a closed captured menu with the
					// repetitions left in reopen().
					if (result.reopen() == null) {
						changes.add(new RepeatedChange(
							new Inherited(result.state()),
							result,
							null,
							result.time()
						));
					} else {
						changes.addAll(repeated(
							new Captured(SpectatorMenuState.closed(availability(player))),
							result.reopen(),
							player,
							opening
						));
					}
				}
			}
		}
		return changes;
	}

	/**
	 * A family holding one state becomes Captured, any other becomes Paged.
	 */
	private static Menu captured(SpectatorMenuState.PageFamily<Entities.Info> states) {
		return states.singleton()
			.<Menu>map(Captured::new)
			.orElseGet(() -> new Paged(states));
	}

	/**
	 * Inactive captured and inherited histories are dropped; a scroll that returns the same state
	 * instance keeps the time, any other result refreshes it at the reading.
	 */
	public SpectatorGui scroll(int delta, MenuTime.Reading reading) {
		if (eventFloor != 0L) {
			return timed().scroll(delta, reading);
		}
		if (delta == 0) throw new IllegalArgumentException("nonzero menu scroll required");
		var next = new java.util.ArrayList<History>();
		for (var history : histories) {
			switch (history.menu) {
				case Captured captured -> {
					if (!captured.state().active()) continue;
					var menu = captured.state().mouseScrolled(delta, SpectatorGui::spectator, info -> info.uuid);
					if (menu == captured.state()) {
						next.add(history);
					} else {
						history.time.refresh(reading).forEach(time ->
							next.add(new History(new Captured(menu), time)));
					}
				}
				case Inherited inherited -> {
					if (!inherited.state().active()) continue;
					for (var outcome : inherited.state().mouseScrolled(delta)) {
						if (outcome.time() == CarriedMenu.TimeEffect.NONE) {
							next.add(new History(new Inherited(outcome.state()), history.time));
						} else {
							history.time.refresh(reading).forEach(time ->
								next.add(new History(new Inherited(outcome.state()), time)));
						}
					}
				}
				case Paged paged -> {
					for (long rank = 0; rank < paged.states().size(); rank++) {
						var before = paged.states().at(rank);
						var after = before.mouseScrolled(delta, SpectatorGui::spectator, info -> info.uuid);
						if (after == before) next.add(new History(new Captured(before), history.time));
						else history.time.refresh(reading).forEach(time ->
							next.add(new History(new Captured(after), time)));
					}
				}
			}
		}
		return unique(next);
	}

	/**
	 * Keeps every current history and adds each selection a scroll in this window could reach,
	 * with the refreshed time; refresh results are cached per MenuTime.
	 */
	public SpectatorGui scrollWindow(MenuTime.Reading reading) {
		if (eventFloor != 0L) {
			return timed().scrollWindow(reading);
		}
		var next = new java.util.ArrayList<>(histories);
		var times = new java.util.HashMap<MenuTime, java.util.List<MenuTime>>();
		for (var history : histories) {
			var selections = new java.util.ArrayList<Menu>();
			switch (history.menu) {
				case Inherited inherited -> {
					for (var outcome : inherited.state().scrolls()) {
						// Only inherited outcomes that refresh the time count as reachable
						// selections.
						if (outcome.time() == CarriedMenu.TimeEffect.REFRESH) {
							selections.add(new Inherited(outcome.state()));
						}
					}
				}
				case Captured captured -> captured.state()
					.scrolledSelections(SpectatorGui::spectator)
					.forEach(menu -> selections.add(new Captured(menu)));
				case Paged paged -> {
					for (long rank = 0; rank < paged.states().size(); rank++) {
						paged.states().at(rank).scrolledSelections(SpectatorGui::spectator)
							.forEach(menu -> selections.add(new Captured(menu)));
					}
				}
			}
			if (selections.isEmpty()) continue;
			var refreshed = times.computeIfAbsent(history.time, time -> time.refresh(reading));
			for (var menu : selections) {
				refreshed.forEach(time -> next.add(new History(menu, time)));
			}
		}
		return unique(next);
	}

	public SpectatorGui activeMenus() {
		return unique(histories.stream().filter(history -> history.time.active()).toList()).after(eventFloor);
	}

	public SpectatorGui closedMenus() {
		return unique(histories.stream().filter(history -> !history.time.active()).toList()).after(eventFloor);
	}

	/**
	 * render splits each time into retained times, which keep the menu, and expired times, which
	 * replace it with a closed captured menu; results are cached per MenuTime.
	 */
	public SpectatorGui rendered(ac.epsilon.session.Client player, MenuTime.Reading reading) {
		if (eventFloor != 0L) {
			return timed().rendered(player, reading);
		}
		var next = new java.util.ArrayList<History>();
		var times = new java.util.HashMap<MenuTime, MenuTime.RenderChoices>();
		for (var history : histories) {
			var render = times.computeIfAbsent(history.time, time -> time.render(reading));
			render.retained().forEach(time -> next.add(new History(history.menu, time)));
			render.expired().forEach(time -> next.add(new History(
				new Captured(SpectatorMenuState.closed(availability(player))),
				time
			)));
		}
		return unique(next);
	}

	private static boolean spectator(Entities.Info info) {
		return info.mode == GameMode.SPECTATOR;
	}

	/**
	 * Groups histories by menu, skips exact repeats, and inserts each into its group so covered
	 * histories are dropped and mergeable clocks joined; groups keep first-seen order in the
	 * result.
	 */
	private static SpectatorGui unique(List<History> histories) {
		if (histories.isEmpty()) return EMPTY;
		if (histories.size() < 2) return new SpectatorGui(List.copyOf(histories));
		var groups = new java.util.LinkedHashMap<Object, List<History>>();
		var clockUnions = new java.util.HashMap<ClockPair, java.util.Optional<MenuTime>>();
		var menus = new java.util.HashMap<CarriedMenu, Inherited>();
		var menuContainment = new java.util.HashMap<MenuPair, Boolean>();
		var seen = new java.util.HashSet<Object>();
		for (var source : histories) {
			var history = source;
			if (history.menu instanceof Inherited inherited) {
				// Equal CarriedMenus share one Inherited instance, which lets contains() succeed
				// on identity.
				var canonical = menus.computeIfAbsent(inherited.state(), Inherited::new);
				history = new History(canonical, history.time);
				if (!seen.add(history)) continue;
				// Inherited menus are grouped by kind and selection, so menus that differ yet may
				// contain one another meet in one group.
				var key = new InheritedKey(inherited.state().kind(), inherited.state().selected());
				var group = groups.computeIfAbsent(key, ignored -> new java.util.ArrayList<>());
				insert(group, history, clockUnions, menuContainment);
				continue;
			}
			List<Entities.Info> profiles = new java.util.ArrayList<>();
			profiles(history.menu, profiles);
			var key = new MenuKey(history.menu, profiles);
			// Captured and paged histories are grouped by menu plus the identity of their
			// profiles, so only the time can differ within a group.
			if (!seen.add(new CapturedHistory(key, history.time))) continue;
			var group = groups.computeIfAbsent(key, ignored -> new java.util.ArrayList<>());
			insert(group, history, clockUnions, menuContainment);
		}
		return new SpectatorGui(groups.values().stream().flatMap(List::stream).toList());
	}
	private record InheritedKey(CarriedMenu.Kind kind, int selected) {}

	private record ClockPair(MenuTime first, MenuTime second) {}

	private record MenuPair(CarriedMenu wider, CarriedMenu narrower) {}

	private record CapturedHistory(MenuKey menu, MenuTime time) {}

	/**
	 * Drops the candidate if a member covers it, removes members it covers, and merges its clock
	 * with a same-menu member when a union exists; after a merge the scan restarts because the
	 * wider candidate may now cover members already passed.
	 */
	private static void insert(
		List<History> group,
		History candidate,
		java.util.HashMap<ClockPair, java.util.Optional<MenuTime>> clockUnions,
		java.util.HashMap<MenuPair, Boolean> menuContainment
	) {
		var inherited = candidate.menu instanceof Inherited;
		for (int index = 0; index < group.size();) {
			var previous = group.get(index);
			// Inherited histories must contain both time and menu; others need only time
			// containment, since their group already fixes the menu and profiles.
			if (inherited
				? contains(previous, candidate, menuContainment)
				: previous.time.contains(candidate.time)) return;
			if (inherited
				? contains(candidate, previous, menuContainment)
				: candidate.time.contains(previous.time)) {
				group.remove(index);
				continue;
			}
			if (previous.menu.equals(candidate.menu)) {
				var pair = new ClockPair(previous.time, candidate.time);
				var merged = clockUnions.computeIfAbsent(pair, clocks -> clocks.first.union(clocks.second));
				if (merged.isPresent()) {
					candidate = new History(candidate.menu, merged.get());
					group.remove(index);
					index = 0;
					continue;
				}
			}
			index++;
		}
		group.add(candidate);
	}

	/**
	 * Checks time first, then menu identity, then the cached CarriedMenu containment.
	 */
	private static boolean contains(
		History wider,
		History narrower,
		java.util.HashMap<MenuPair, Boolean> menuContainment
	) {
		if (!wider.time.contains(narrower.time)) {
			return false;
		}
		if (wider.menu == narrower.menu) return true;
		var pair = new MenuPair(((Inherited) wider.menu).state(), ((Inherited) narrower.menu).state());
		return menuContainment.computeIfAbsent(pair, menus -> menus.wider.contains(menus.narrower));
	}

	/**
	 * Appends the profiles held by menu; Inherited menus add none.
	 */
	private static void profiles(Menu menu, List<Entities.Info> profiles) {
		switch (menu) {
			case Captured captured -> captured.state().profiles(profiles);
			case Paged paged -> paged.states().profiles(profiles);
			case Inherited ignored -> { }
		}
	}

	/**
	 * Profiles are compared by instance and hashed with identityHashCode, so equals and hashCode
	 * agree.
	 */
	private record MenuKey(Menu menu, List<Entities.Info> profiles) {
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof MenuKey that) || !menu.equals(that.menu) || profiles.size() != that.profiles.size()) {
				return false;
			}
			for (int i = 0; i < profiles.size(); i++) {
				if (profiles.get(i) != that.profiles.get(i)) return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int hash = menu.hashCode();
			for (var profile : profiles) hash = 31 * hash + System.identityHashCode(profile);
			return hash;
		}
	}

	/**
	 * capturedProfiles is derived from histories and is not compared.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof SpectatorGui that
			&& eventFloor == that.eventFloor
			&& histories.equals(that.histories);
	}

	@Override
	public int hashCode() {
		return immutableHash == null
			? 31 * histories.hashCode() + Long.hashCode(eventFloor)
			: immutableHash;
	}
}
