/*
 * Tracks which primary and secondary selections a beacon screen could send, keeping one set of
 * possible screen states for screens that keep the secondary on a primary change and one for
 * screens that clear it. `dataChanged` applies reported selections, `screenTick` refreshes every
 * state with the current pyramid levels, and each then expands the sets by every click the levels
 * allow. `sends` checks a selection against the matching set.
 */
package ac.epsilon.inventory;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
final class Beacon {
  static final int SPEED = 1;
  static final int HASTE = 3;
  static final int STRENGTH = 5;
  static final int JUMP_BOOST = 8;
  static final int REGENERATION = 10;
  static final int RESISTANCE = 11;
  /**
   * Keys into the menu data map.
   */
  static final int LEVELS = 0;
  static final int PRIMARY = 1;
  static final int SECONDARY = 2;

  /**
   * Tier index t is offered only when the pyramid has more than t levels.
   */
  private static final List<List<Integer>> PRIMARY_TIERS =
      List.of(List.of(SPEED, HASTE), List.of(RESISTANCE, JUMP_BOOST), List.of(STRENGTH));

  /**
   * Starts with one blank, non-updated state, which `closure` does not expand until a tick marks
   * it updated.
   */
  private Set<Screen> keeping = Set.of(new Screen(0, 0, 0, 0, 0, false));
  private Set<Screen> clearing = keeping;

  /**
   * Sharing is enough because the sets are built by `Set.of` or `Set.copyOf` and never modified.
   */
  private Beacon(Beacon source) {
    keeping = source.keeping;
    clearing = source.clearing;
  }

  Beacon() {}

  Beacon copy() {
    return new Beacon(this);
  }

  void dataChanged(Map<Integer, Integer> data) {
    int primary = data.getOrDefault(PRIMARY, 0);
    int secondary = data.getOrDefault(SECONDARY, 0);
    int levels = data.getOrDefault(LEVELS, 0);
    // The reported selections replace each state's selection but keep what it shows and its
    // updated flag.
    keeping = closure(reset(keeping, primary, secondary), levels, false);
    clearing = closure(reset(clearing, primary, secondary), levels, true);
  }

  void screenTick(Map<Integer, Integer> data) {
    int levels = data.getOrDefault(LEVELS, 0);
    // Every state becomes updated and shows its selection; states that become equal collapse in
    // the set.
    keeping = closure(update(keeping, levels), levels, false);
    clearing = closure(update(clearing, levels), levels, true);
  }

  boolean sends(int primary, int secondary, boolean clearsSecondary) {
    for (Screen screen : clearsSecondary ? clearing : keeping) {
      if (screen.primary == primary && screen.secondary == secondary) {
        return true;
      }
    }
    return false;
  }

  private static Set<Screen> reset(Set<Screen> screens, int primary, int secondary) {
    Set<Screen> next = new HashSet<>();
    for (Screen screen : screens) {
      next.add(
          new Screen(
              primary,
              secondary,
              screen.levels,
              screen.shownPrimary,
              screen.shownSecondary,
              screen.updated));
    }
    return next;
  }

  private static Set<Screen> update(Set<Screen> screens, int levels) {
    Set<Screen> next = new HashSet<>();
    for (Screen screen : screens) {
      next.add(updated(screen.primary, screen.secondary, levels));
    }
    return next;
  }

  private static Screen updated(int primary, int secondary, int levels) {
    return new Screen(primary, secondary, levels, primary, secondary, true);
  }

  /**
   * Breadth-first expansion that skips non-updated states. New states take the `levels` argument,
   * and `reached` deduplicates them so the loop ends: with 2 levels, SPEED, HASTE, RESISTANCE and
   * JUMP_BOOST are reachable as primaries.
   */
  private static Set<Screen> closure(Set<Screen> screens, int levels, boolean clearsSecondary) {
    Set<Screen> reached = new HashSet<>(screens);
    ArrayDeque<Screen> pending = new ArrayDeque<>(screens);
    while (!pending.isEmpty()) {
      Screen screen = pending.poll();
      if (!screen.updated) {
        continue;
      }
      for (int tier = 0; tier < PRIMARY_TIERS.size() && tier < screen.levels; tier++) {
        for (int effect : PRIMARY_TIERS.get(tier)) {
          if (effect == screen.shownPrimary) {
            continue;
          }
          // In clearing mode, a new primary resets the secondary to 0 unless it equals that
          // effect.
          int secondary = clearsSecondary && screen.secondary != effect ? 0 : screen.secondary;
          Screen next = updated(effect, secondary, levels);
          if (reached.add(next)) {
            pending.add(next);
          }
        }
      }
      // Secondary choices need more than three pyramid levels.
      if (3 < screen.levels) {
        if (screen.shownSecondary != REGENERATION) {
          Screen next = updated(screen.primary, REGENERATION, levels);
          if (reached.add(next)) {
            pending.add(next);
          }
        }
        if (screen.shownPrimary != 0 && screen.shownPrimary != screen.shownSecondary) {
          Screen next = updated(screen.primary, screen.shownPrimary, levels);
          if (reached.add(next)) {
            pending.add(next);
          }
        }
      }
    }
    return Set.copyOf(reached);
  }

  record Screen(
      int primary, int secondary, int levels, int shownPrimary, int shownSecondary, boolean updated) {}
}
