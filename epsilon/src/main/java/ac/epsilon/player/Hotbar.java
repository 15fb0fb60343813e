package ac.epsilon.player;

import ac.epsilon.inventory.Inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The slots a candidate has not yet ruled out, each with the attack
 * history that slot would have produced. Slots sharing one history stay
 * a single choice until a report separates them.
 */
public record Hotbar(List<Hotbar.Choice> choices) {
    /**
     * One bit for each of the nine hotbar slots.
     */
    static final int ALL_SLOTS = 0b1_1111_1111;

    /**
     * @param slots 9-bit mask of slots holding this history
     */
    public record Choice(int slots, int attackTicks, String attackItem,
                         AttackInput attackInput) {
        private Choice at(int mask) {
            return new Choice(mask, attackTicks, attackItem, attackInput);
        }

        // The slots themselves are not compared.
        private boolean sameHistory(Choice other) {
            return attackTicks == other.attackTicks
                    && attackItem.equals(other.attackItem)
                    && Objects.equals(attackInput, other.attackInput);
        }
    }

    public Hotbar {
        // Copies the list so later changes to the caller's list cannot reach it.
        choices = List.copyOf(choices);
    }

    public boolean selects(int slot) {
        for (Choice choice : choices) {
            if ((choice.slots & 1 << slot) != 0) return true;
        }
        return false;
    }

    /** Confines the candidates to the given slots. */
    public Hotbar only(int slots) {
        List<Choice> kept = new ArrayList<>();
        for (Choice choice : choices) {
            if ((choice.slots & slots) != 0) {
                // Keeps only the requested slots of each choice; choices with none left are
                // dropped.
                kept.add(choice.at(choice.slots & slots));
            }
        }
        return new Hotbar(kept);
    }

    private static void add(List<Choice> choices, Choice choice) {
        for (int i = 0; i < choices.size(); i++) {
            Choice previous = choices.get(i);
            if (previous.sameHistory(choice)) {
                // Slots with identical histories are merged into one choice by joining their
                // masks.
                choices.set(i, previous.at(previous.slots | choice.slots));
                return;
            }
        }
        choices.add(choice);
    }

    /**
     * Candidates for the given slots, grouping slots whose held item gives
     * the same attack history.
     */
    static Hotbar tick(State state, int slots) {
        List<Choice> choices = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            if ((slots & 1 << slot) != 0) {
                String item = state.inventory.item(slot).type().getName().toString();
                // Holding the current attack item continues its count; any other item restarts at
                // zero.
                int ticks = item.equals(state.interaction.attackItem)
                        ? state.interaction.attackTicks + 1 : 0;
                add(choices, new Choice(1 << slot, ticks, item, null));
            }
        }
        return new Hotbar(choices);
    }

    /**
     * Advances every candidate's attack clock another tick; a candidate
     * whose item differs from the current attack item restarts at zero.
     */
    Hotbar afterInput(State state) {
        List<Choice> next = null;
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = choices.get(i);
            int ticks = choice.attackItem.equals(state.interaction.attackItem)
                    ? state.interaction.attackTicks + 1 : 0;
            if (ticks != choice.attackTicks) {
                // Copies the list only on the first change, so an unchanged hotbar returns this.
                if (next == null) next = new ArrayList<>(choices);
                next.set(i, new Choice(choice.slots, ticks,
                        choice.attackItem, choice.attackInput));
            }
        }
        return next == null ? this : new Hotbar(next);
    }

    /**
     * Gives each candidate the attack input its slots imply: slots holding a
     * piercing weapon get {@code piercing}, the others {@code block}.
     */
    public Hotbar withAttackInput(
            State state,
            AttackInput block,
            AttackInput piercing) {
        List<Choice> next = new ArrayList<>(choices.size());
        for (Choice choice : choices) {
            int weapons = 0;
            for (int slot = 0; slot < 9; slot++) {
                if ((choice.slots & 1 << slot) != 0
                        && state.inventory.item(slot)
                                .has(ComponentTypes.PIERCING_WEAPON)) {
                    weapons |= 1 << slot;
                }
            }
            // Splits one choice in two when its slots hold both kinds of item.
            int blocks = choice.slots & ~weapons;
            if (blocks != 0) {
                add(next, new Choice(blocks, choice.attackTicks,
                        choice.attackItem, block));
            }
            if (weapons != 0) {
                add(next, new Choice(weapons, choice.attackTicks,
                        choice.attackItem, piercing));
            }
        }
        return new Hotbar(next);
    }

    private static void apply(State state, Choice choice, int slot) {
        state.inventory.select(slot);
        state.interaction.attackTicks = choice.attackTicks;
        state.interaction.attackItem = choice.attackItem;
        // Candidates that do not name an input keep the current attack input.
        if (choice.attackInput != null) {
            state.interaction.attackInput = choice.attackInput;
        }
        // Once a slot is applied the state no longer carries pending choices.
        state.hotbar = null;
    }

    /** Every state a settled report can describe. */
    static List<State> reported(State state) {
        if (state.hotbar == null) return List.of(state);
        int slot = state.inventory.reportedSelected();
        // Only candidates holding the reported slot remain.
        List<Choice> choices = new ArrayList<>();
        for (Choice choice : state.hotbar.choices) {
            if ((choice.slots & 1 << slot) != 0) choices.add(choice);
        }
        // No candidate holds the reported slot, so the state is returned as it is.
        if (choices.isEmpty()) return List.of(state);
        List<State> results = new ArrayList<>();
        for (int i = 0; i < choices.size(); i++) {
            // The last result reuses the state itself, avoiding one copy.
            State next = i + 1 == choices.size() ? state : state.copy();
            apply(next, choices.get(i), slot);
            results.add(next);
        }
        return results;
    }

    /**
     * States in which the given slot is picked before the next report;
     * empty when the slot is out of range or already the reported one.
     */
    static List<State> beforePick(State state, int slot) {
        if (slot < 0 || slot >= 9 || slot == state.inventory.reportedSelected()) {
            return List.of();
        }
        if (state.hotbar == null) {
            // Without pending choices another slot is reachable only if it is already selected or
            // scrolling is allowed.
            if (slot != state.inventory.selected() && !state.scrollable) return List.of();
            State next = state.copy();
            next.inventory.select(slot);
            return List.of(next);
        }
        // Choices are visited newest first; identical histories yield one state.
        List<Choice> histories = new ArrayList<>();
        List<State> results = new ArrayList<>();
        for (int i = state.hotbar.choices.size() - 1; i >= 0; i--) {
            Choice choice = state.hotbar.choices.get(i);
            // With scrolling allowed any choice may reach the slot, not only those holding it.
            if (((choice.slots & 1 << slot) == 0 && !state.scrollable)) continue;
            boolean seen = false;
            for (Choice history : histories) {
                if (choice.sameHistory(history)) {
                    seen = true;
                    break;
                }
            }
            if (seen) continue;
            histories.add(choice);
            State next = state.copy();
            apply(next, choice, slot);
            results.add(next);
        }
        return results;
    }

    /** Candidates differing only in selection are merged into one state. */
    static List<State> group(List<State> states) {
        if (states.size() < 2) return states;
        Map<Candidates.Key, State> groups = new HashMap<>();
        List<State> result = new ArrayList<>();
        for (State state : states) {
            // Unloaded states and states using an item are never merged.
            if (!state.loaded || state.inventory.ticksUsedItem()) {
                result.add(state);
                continue;
            }
            // Selecting slot 0 on the key makes states differing only in selection compare equal.
            State key = state.withoutCharge();
            key.inventory.select(0);
            State previous = groups.putIfAbsent(new Candidates.Key(key), state);
            if (previous == null) {
                result.add(state);
            } else {
                // A state without choices joins as a single-slot choice for its selected slot.
                Hotbar left = previous.hotbar == null
                        ? tick(previous, 1 << previous.inventory.selected()) : previous.hotbar;
                Hotbar right = state.hotbar == null
                        ? tick(state, 1 << state.inventory.selected()) : state.hotbar;
                List<Choice> choices = new ArrayList<>(left.choices);
                for (Choice choice : right.choices) add(choices, choice);
                previous.hotbar = new Hotbar(choices);
            }
        }
        return result;
    }

    /** Splits every state with pending hotbar choices into one state per candidate slot. */
    static List<State> expand(List<State> states) {
        if (states.stream().noneMatch(state -> state.hotbar != null)) return states;
        List<State> expanded = new ArrayList<>();
        for (State state : states) {
            if (state.hotbar == null) {
                expanded.add(state);
                continue;
            }
            List<Choice> histories = state.hotbar.choices;
            int remaining = 0;
            for (Choice history : histories) {
                remaining += Integer.bitCount(history.slots & ALL_SLOTS);
            }

            // Highest slot first; the original state is reused for the last branch.
            for (int slot = 8; slot >= 0; slot--) {
                for (int i = histories.size() - 1; i >= 0; i--) {
                    Choice history = histories.get(i);
                    if ((history.slots & 1 << slot) == 0) continue;
                    // The branch count is computed first so the original state is reused only
                    // once, for the final branch.
                    boolean lastBranch = --remaining == 0;
                    State next = lastBranch ? state : state.copy();
                    apply(next, history, slot);
                    expanded.add(next);
                }
            }
        }
        return expanded;
    }

    /** Change types that read the hotbar selection. */
    static boolean readsSelection(Updates.Change change) {
        return switch (change) {
            case Updates.InventoryUpdate inventory -> switch (inventory.update()) {
                case Inventory.Selected ignored -> true;
                case Inventory.Equipment ignored -> true;
                case Inventory.Respawn ignored -> true;
                case Inventory.BookOpened ignored -> true;
                default -> false;
            };
            case Updates.UsingItem ignored -> true;
            case Updates.Respawn ignored -> true;
            case Updates.GameModeChange ignored -> true;
            default -> false;
        };
    }
}
