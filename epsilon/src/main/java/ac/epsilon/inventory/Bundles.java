package ac.epsilon.inventory;

import ac.epsilon.session.Client;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.math.Fraction;

/**
 * Bundle handling for container clicks: {@link #click} covers the bundle cases of a pickup click,
 * {@link #select} toggles the selected bundle item and {@link #canSelect} validates a selection
 * index. The weight-limited insert / remove state lives at the bottom.
 */
final class Bundles {
    /**
     * A nested bundle weighs its contents plus this, so an empty bundle inside another still costs
     * 1/16 of the capacity and at most 16 empty bundles fit.
     */
    private static final Fraction BUNDLE_IN_BUNDLE_WEIGHT = Fraction.getFraction(1, 16);
    /// Selector grid shows at most 12 items, 11 when there are more than that.
    static final int MAX_SHOWN_GRID_ITEMS = 12;

    private final List<Item> items;
    private int selected;
    private Fraction weight;

    /**
     * Decoded bundle contents stored on {@link Item#bundle}; an empty {@code weight} marks contents
     * that could not be measured.
     */
    record Contents(List<Item> items, int selected, Optional<Fraction> weight) {
        /**
         * The item list is frozen here so a stored Contents cannot change behind the Item that
         * holds it; editing always goes through a Bundles copy and save.
         */
        Contents {
            items = List.copyOf(items);
        }

        /**
         * Each item is copied so that edits to the copy's stacks never reach the original
         * contents.
         */
        Contents copy() {
            return new Contents(items.stream().map(Item::copy).toList(), selected, weight);
        }
    }

    /**
     * Items are copied into a mutable list, so insert and remove never touch the Contents stored
     * on the item until save writes them back.
     */
    private Bundles(Contents contents) {
        List<Item> contentItems = new ArrayList<>();
        if (contents.weight().isPresent()) {
            weight = contents.weight().get();
            for (Item item : contents.items()) contentItems.add(item.copy());
            selected = contents.selected();
        } else { //unmeasurable contents are treated as an empty bundle
            weight = Fraction.ZERO;
            selected = -1;
        }
        items = contentItems;
    }

    /**
     * Bundle cases of a pickup click. True = the bundle edit is the whole click; false = fall
     * through to the plain item swap. Mutates the slot/carried item in place.
     */
    static boolean click(Inventory inventory, Menu menu, Slot slot, int button, Client client) {
        // The carried slot is expected to always hold an Optional; Item.EMPTY stands for an empty
        // cursor.
        Item held = menu.carried.orElseThrow();
        Item item = slot.item();
        if (ItemRules.bundle(held) && held.bundle != null) { //bundle on the cursor
            Bundles contents = new Bundles(held.bundle);
            // Left click with a bundle on the cursor pulls as much of the slot stack as fits; the
            // click is consumed even when nothing fits.
            if (button == 0 && !item.empty()) {
                if (ItemRules.fitsContainer(item)) {
                    // An unmeasurable stack is left in the slot, but the bundle is still saved and
                    // the click still consumed.
                    Optional<Fraction> weight = itemWeight(item);
                    if (weight.isPresent())
                        contents.insert(slot.take(item.count(), contents.capacity(weight.get()), client));
                }
                contents.save(held);
                return true;
            }
            // Right click on an empty slot drops the selected or first stack into it.
            if (button == 1 && item.empty()) {
                Item removed = contents.remove();
                if (!removed.empty()) {
                    slot.insert(removed, removed.count());
                    // insert shrinks removed by what the slot accepted, so whatever is left goes
                    // back into the bundle and no item is lost.
                    if (!removed.empty()) contents.insert(removed); //slot didn't take it: stays in the bundle
                }
                contents.save(held);
                return true;
            }
        }
        if (!ItemRules.bundle(item)) return false;
        // Picking up a bundle clears its selection, then the plain swap moves it to the cursor.
        if (button == 0 && held.empty()) { //picking up a bundle with an empty cursor
            select(item, -1);
            return false;
        } else if (item.bundle == null) {
            return false;
        }
        Bundles contents = new Bundles(item.bundle);
        if (button == 0 && !held.empty()) { //any other item onto a bundle in a slot
            if (slot.modifiable()) contents.insert(held);
            contents.save(item);
            return true;
        } else if (button == 1 && held.empty()) { //empty right click on a bundle in a slot
            if (slot.modifiable()) {
                Item removed = contents.remove();
                // The cursor is empty here, so the removed stack simply becomes the carried item.
                if (!removed.empty()) menu.carried = Optional.of(removed);
            }
            contents.save(item);
            return true;
        }
        select(item, -1); //any other interaction deselects
        return false;
    }

    /**
     * Selects {@code index}, or deselects (-1) when the same index is selected again or the index
     * is out of range.
     */
    static void select(Item item, int index) {
        if (item.bundle == null) return;
        Bundles contents = new Bundles(item.bundle);
        // Selecting the current index again, or any out-of-range index, gives -1, so the same
        // index toggles between selected and deselected.
        contents.selected = contents.selected != index && index >= 0 && index < contents.items.size() ? index : -1;
        contents.save(item);
    }

    /**
     * Whether this bundle item can select {@code index}. Deselect (-1) is allowed; re-selecting the
     * current index is not; the index must be within the items shown in the selector grid.
     */
    static boolean canSelect(Inventory inventory, Item item, int index) {
        if (item.empty() || !inventory.tagged("item", "bundles", item.type().getName().toString())
            || index < -1) return false;
        // Deselect (-1) always passes the range check because shown is never negative.
        if (index < 0 || item.bundle == null || index != item.bundle.selected()) {
            int size = item.bundle == null ? 0 : item.bundle.items().size();
            // With more than 12 items one grid cell is used for the overflow marker, leaving 11.
            int available = size > MAX_SHOWN_GRID_ITEMS ? MAX_SHOWN_GRID_ITEMS - 1 : MAX_SHOWN_GRID_ITEMS;
            int remainder = size % 4;
            // The grid is cut back to whole rows of 4. Example: 14 items give available 11,
            // remainder 2, so shown is min(14, 11 - 2) = 9.
            int shown = Math.min(size, available - (remainder == 0 ? 0 : 4 - remainder));
            return index < shown;
        }
        return false;
    }

    /** Write the current contents back into {@code into}: its stored items and its {@link Item#bundle}. */
    private void save(Item into) {
        into.bundleItems(items);
        // The weight is read back from the item after bundleItems updates it, so the stored weight
        // follows the saved items.
        into.bundle = new Contents(items, selected, into.bundleWeight());
    }

    /** Weight of a stored stack: nested bundles count their contents plus BUNDLE_IN_BUNDLE_WEIGHT,
     * an occupied beehive counts as 1, anything else as 1/maxSize. Throws {@link ArithmeticException}
     * for a nested bundle whose contents can't be measured. */
    private static Fraction weight(Item item) {
        if (item.bundle != null) { //nested bundle: contents weight plus the bundle itself
            // If the nested contents have no weight, this throws; itemWeight turns that into
            // "cannot be inserted".
            return item.bundle.weight().orElseThrow(ArithmeticException::new).add(BUNDLE_IN_BUNDLE_WEIGHT);
        } else if (item.component(ComponentTypes.BEES).map(b -> !b.getBees().isEmpty()).orElse(false)) {
            return Fraction.ONE; //occupied beehive/nest
        } else {
            // Example: a stack that holds 64 weighs 1/64 per item, so 64 of them fill a bundle.
            return Fraction.getFraction(1, item.maxSize());
        }
    }

    /** {@link #weight}, empty when it can't be measured. */
    private static Optional<Fraction> itemWeight(Item item) {
        try {
            return Optional.of(weight(item));
        } catch (ArithmeticException unmeasurable) {
            return Optional.empty();
        }
    }

    /** How many items of {@code itemWeight} still fit into the remaining weight, never negative. */
    private int capacity(Fraction itemWeight) {
        // Integer division rounds down. Example: with 3/4 used and items of 1/64 each,
        // (1/4)/(1/64) = 16 more fit. The floor at 0 covers an overfilled bundle.
        return Math.max(Fraction.ONE.subtract(weight).divideBy(itemWeight).intValue(), 0);
    }

    /** Moves as much of {@code source} as fits into the bundle, merging into the first matching
     * stack (moved to the front) or adding a new stack at the front. Returns the amount taken. */
    private int insert(Item source) {
        if (source.empty() || !ItemRules.fitsContainer(source)) return 0;
        Optional<Fraction> itemWeight = itemWeight(source);
        if (itemWeight.isEmpty()) return 0;
        // The count is capped by capacity, so the weight added next can never push the total above
        // 1.
        int count = Math.min(source.count(), capacity(itemWeight.get()));
        if (count == 0) return 0;
        // The weight is added before the stack is placed, and both branches below always store
        // exactly count items.
        weight = weight.add(itemWeight.get().multiplyBy(Fraction.getFraction(count, 1)));
        if (source.stackable()) {
            for (int i = 0; i < items.size(); i++) {
                // Only the first matching stack takes the merge, and capacity, not stack size,
                // limits its count.
                if (items.get(i).same(source)) { //merge into the matching stack and move it to the front
                    Item at = items.remove(i);
                    items.add(0, at.withCount(at.count() + count));
                    source.shrink(count);
                    return count;
                }
            }
        }
        items.add(0, source.split(count));
        return count;
    }

    /** Removes the selected stack, or the first one when nothing valid is selected, and resets the
     * selection. EMPTY when the bundle is empty. */
    private Item remove() {
        if (items.isEmpty()) return Item.EMPTY;
        // A selection that is stale or out of range falls back to the front stack, which is the
        // most recently inserted one.
        int index = selected >= 0 && selected < items.size() ? selected : 0;
        Item removed = items.remove(index).copy();
        // The weight is worked out again from the removed stack, so it mirrors what insert added
        // for the same stack.
        weight = weight.subtract(weight(removed).multiplyBy(Fraction.getFraction(removed.count(), 1)));
        selected = -1;
        return removed;
    }
}
