package ac.epsilon.inventory;

import ac.epsilon.session.Client;

import java.util.Optional;

/**
 * Container click handling: the {@link #sendable} predicate, the click dispatch {@link #apply},
 * and the click-mode helpers it runs.
 */
final class Clicks {
    private Clicks() {
    }

    /**
     * Whether a click with this slot, button and type is a valid action for the current cursor and
     * slot state.
     */
    static boolean sendable(Inventory inventory, Menu menu, int slot, int button, Inventory.ClickType type, Client client) {
        // Negative sentinels are checked on their own: -999 means outside the window and -1 means
        // no slot.
        boolean legalSlot = slot >= 0 && slot < menu.size();
        boolean carried = !menu.carried.orElseThrow().empty();
        boolean legalKey = button >= 0 && button < 8;
        boolean select = button == 0 || button == 1;
        return menu.hoverable(inventory, slot, readsHoverLive(type, button, client)) && switch (type) {
            // With an empty cursor, a touchscreen client may also send a left click outside the
            // window.
            case PICKUP -> carried ? legalKey && (legalSlot || slot == -1 || slot == -999)
                : select && legalSlot || client.touchscreenClicks() && slot == -999 && button == 0;
            case QUICK_MOVE -> carried ? legalKey && (legalSlot || slot == -1) : select && legalSlot;
            // A middle click with an empty cursor is legal on any non-empty slot; other buttons
            // and outside clicks need infinite materials.
            case CLONE -> carried ? legalKey && (legalSlot || slot == -1 || slot == -999)
                : inventory.infiniteMaterials() && legalKey && (legalSlot || slot == -999)
                || button == 0 && legalSlot && !menu.item(inventory, slot).empty();
            // hotbar keys 0-8 and the offhand (40)
            case SWAP -> !carried && legalSlot && (button >= 0 && button < 9 || button == 40);
            // Throwing outside the window is only valid with an empty cursor, and on a slot only
            // when that slot holds something.
            case THROW -> (select) && (legalSlot ? !menu.item(inventory, slot).empty()
                : slot == -999 && !carried);
            case PICKUP_ALL -> button == 0 && legalSlot && menu.canCollect(slot);
            // Drag packets are always sendable; drag checks the stage order itself.
            case QUICK_CRAFT -> true;
        };
    }

    /**
     * Whether {@link Menu#hoverable} should read the hovered slot live for this click type.
     */
    private static boolean readsHoverLive(Inventory.ClickType type, int button, Client client) {
        return switch (type) {
            // Touchscreen pickups do not depend on the live hover state.
            case PICKUP -> !client.touchscreenClicks();
            case QUICK_MOVE, PICKUP_ALL -> true;
            case CLONE -> button != 0;
            case SWAP, THROW, QUICK_CRAFT -> false;
        };
    }

    /**
     * Applies a click to the menu. Returns false only for an illegal negative index in a swap or
     * drag.
     */
    static boolean apply(Inventory inventory, Menu menu, int index, int button, Inventory.ClickType type, Client client) {
        if (type == Inventory.ClickType.QUICK_CRAFT) return drag(inventory, menu, index, button, client);
        // The drag is reset and the click is consumed without applying anything else.
        if (menu.quickcraftStatus != 0) { resetDrag(menu); return true; } //any other click cancels a running drag
        if ((type == Inventory.ClickType.PICKUP || type == Inventory.ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (index == -999) { //click outside the window drops the whole cursor (left) or one item (right)
                Item carried = menu.carried.orElseThrow();
                // A right click splits one item off the carried stack, so the rest stays on the
                // cursor.
                if (button == 0) { inventory.dropped(carried); menu.carried = Optional.of(Item.EMPTY); } else { inventory.dropped(carried.split(1)); }
                return true;
            } else if (index < 0) {
                // Other negative indices, including -1, are accepted as no-ops.
                return true;
            }
            Slot slot = new Slot(inventory, menu, index);
            if (type == Inventory.ClickType.QUICK_MOVE) {
                if (!slot.mayPickup()) return true;
                Item moved = menu.quickMove(inventory, index, client);
                while (!moved.empty() && slot.item().type() == moved.type()) moved = menu.quickMove(inventory, index, client);
            } else {
                pickup(inventory, menu, slot, button, client);
            }
        } else if (type == Inventory.ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            if (index < 0) return false;
            swap(inventory, menu, new Slot(inventory, menu, index), button, client);
        } else if (type == Inventory.ClickType.CLONE && inventory.infiniteMaterials() && menu.carried.orElseThrow().empty() && index >= 0) {
            Slot slot = new Slot(inventory, menu, index);
            if (!slot.item().empty()) {
                // The clone is a full stack at the item's max size, whatever the slot holds.
                Item clone = slot.item().withCount(slot.item().maxSize());
                if (client.craftsClonedResults()) menu.crafted(index, clone);
                menu.carried = Optional.of(clone);
            }
        } else if (type == Inventory.ClickType.THROW && menu.carried.orElseThrow().empty() && index >= 0) {
            Slot slot = new Slot(inventory, menu, index);
            // Button 0 throws one item; otherwise the whole stack is thrown.
            int amount = button == 0 ? 1 : slot.item().count();
            // The drop permission is checked before each take so nothing is removed from a slot
            // that cannot be dropped.
            if (!inventory.canDropItems()) return true;
            Item dropped = slot.take(amount, Integer.MAX_VALUE, client);
            inventory.dropped(dropped);
            // A full-stack throw keeps emptying the slot while it refills with the same type.
            while (button == 1 && !dropped.empty() && slot.item().type() == dropped.type()) {
                if (!inventory.canDropItems()) return true;
                dropped = slot.take(amount, Integer.MAX_VALUE, client);
                inventory.dropped(dropped);
            }
        } else if (type == Inventory.ClickType.PICKUP_ALL && index >= 0) {
            collect(inventory, menu, new Slot(inventory, menu, index), button, client);
        }
        return true;
    }

    /** PICKUP click on a slot: bundle cases first, then place, take (whole or half), merge or swap
     * between the cursor and the slot. */
    private static void pickup(Inventory inventory, Menu menu, Slot slot, int button, Client client) {
        Item clicked = slot.item();
        Item carried = menu.carried.orElseThrow();
        if (Bundles.click(inventory, menu, slot, button, client)) {
            // the bundle handled the whole click
        } else if (clicked.empty()) {
            if (!carried.empty()) slot.insert(carried, button == 0 ? carried.count() : 1);
        } else if (slot.mayPickup()) {
            if (carried.empty()) {
                // A right click takes half, rounded up. Example: 5 items give 3 to the cursor and
                // leave 2.
                Item taken = slot.remove(button == 0 ? clicked.count() : (clicked.count() + 1) / 2, Integer.MAX_VALUE);
                if (!taken.empty()) {
                    menu.carried = Optional.of(taken);
                    slot.onTake(taken, client);
                }
            } else if (slot.mayPlace(carried)) {
                if (clicked.same(carried)) {
                    slot.insert(carried, button == 0 ? carried.count() : 1);
                } else if (carried.count() <= slot.maxSize(carried)) {
                    menu.carried = Optional.of(clicked); // swap cursor and slot
                    slot.set(carried);
                }
            } else if (clicked.same(carried)) {
                // The take is capped by the room left on the cursor stack.
                Item taken = slot.remove(clicked.count(), carried.maxSize() - carried.count());
                if (!taken.empty()) {
                    carried.grow(taken.count());
                    slot.onTake(taken, client);
                }
            }
        }
        // The slot is marked changed on every path, including the bundle path and no-ops.
        slot.changed();
    }

    /**
     * SWAP: exchanges the target slot with the player inventory slot {@code button} (hotbar 0-8 or
     * offhand 40). A stack too large for the target is split; on a full swap the leftover displaced
     * item goes to the inventory or is dropped.
     */
    private static void swap(Inventory inventory, Menu menu, Slot target, int button, Client client) {
        Item source = inventory.item(button);
        Item destination = target.item();
        if (source.empty()) {
            if (!destination.empty() && target.mayPickup()) {
                inventory.set(button, destination);
                menu.swapped(target.index(), destination.count());
                target.set(Item.EMPTY);
                target.onTake(destination, client);
            }
        } else if (destination.empty()) {
            if (target.mayPlace(source)) {
                if (source.count() > target.maxSize(source)) {
                    // The source keeps the overflow and only the split part moves into the target.
                    target.set(source.split(target.maxSize(source)));
                } else {
                    inventory.set(button, Item.EMPTY);
                    target.set(source);
                }
            }
        } else if (target.mayPickup() && target.mayPlace(source)) {
            if (source.count() > target.maxSize(source)) {
                target.set(source.split(target.maxSize(source)));
                target.onTake(destination, client);
                // The displaced item is offered to the inventory first; dropped then gets whatever
                // is left of it.
                inventory.add(destination);
                inventory.dropped(destination);
            } else {
                inventory.set(button, destination);
                target.set(source);
                target.onTake(destination, client);
            }
        }
    }

    /** PICKUP_ALL: double-click collect. With a carried item and an empty or locked clicked slot,
     * sweeps the menu twice (from the start on left click, from the end otherwise), skipping full
     * stacks on the first pass, until the cursor is full. */
    private static void collect(Inventory inventory, Menu menu, Slot clicked, int button, Client client) {
        Item carried = menu.carried.orElseThrow();
        // Collecting runs only with a carried item, and the clicked slot must be empty or not
        // allow pickup.
        if (carried.empty() || !clicked.item().empty() && clicked.mayPickup()) return;
        int start = button == 0 ? 0 : menu.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < menu.size(); i += step) {
                if (carried.count() >= carried.maxSize()) return;
                Slot slot = new Slot(inventory, menu, i);
                Item item = slot.item();
                if (item.empty() || !quickReplace(item, carried) || !slot.mayPickup() || !menu.canCollect(i)) continue;
                // The first pass leaves full stacks alone, so partial stacks are used up before
                // any full one is broken.
                if (pass == 0 && item.count() == item.maxSize()) continue;
                Item taken = slot.take(item.count(), carried.maxSize() - carried.count(), client);
                carried.grow(taken.count());
            }
        }
    }

    /**
     * QUICK_CRAFT drag: the low two button bits are the stage (0 start, 1 add slot, 2 end), the
     * next two the drag type (0 split evenly, 1 one each, 2 full stacks, only with infinite materials).
     */
    private static boolean drag(Inventory inventory, Menu menu, int index, int button, Client client) {
        int status = menu.quickcraftStatus;
        // The new stage is stored before validation; every reset path sets it back to 0.
        menu.quickcraftStatus = button & 3;
        Item carried = menu.carried.orElseThrow();
        // Valid stage moves are 0 to 0, 1 to 1 and 1 to 2. Any other sequence, or an empty cursor,
        // cancels the drag.
        if (!(status == 1 && menu.quickcraftStatus == 2 || status == menu.quickcraftStatus) || carried.empty()) {
            resetDrag(menu);
            return true;
        } else if (menu.quickcraftStatus == 0) {
            menu.quickcraftType = button >> 2 & 3;
            if (menu.quickcraftType < 2 || menu.quickcraftType == 2 && inventory.infiniteMaterials()) {
                menu.quickcraftStatus = 1;
                menu.quickcraftSlots.clear();
            } else {
                resetDrag(menu);
            }
        } else if (menu.quickcraftStatus == 1) {
            if (index < 0) return false;
            Slot slot = new Slot(inventory, menu, index);
            // In split and one-each mode, a slot is added only while the cursor holds more items
            // than the slots collected so far, so each slot can get at least one.
            if (quickReplace(slot.item(), carried) && slot.mayPlace(carried) && (menu.quickcraftType == 2 || carried.count() > menu.quickcraftSlots.size())) {
                menu.quickcraftSlots.add(index);
            }
        } else if (menu.quickcraftStatus == 2) {
            if (!menu.quickcraftSlots.isEmpty()) {
                // a single-slot drag is a plain pickup click on that slot
                if (menu.quickcraftSlots.size() == 1) {
                    int only = menu.quickcraftSlots.iterator().next();
                    resetDrag(menu);
                    // The drag type (0 or 1) is passed on as the pickup button, so a split drag
                    // acts as a left click and one-each as a right click.
                    return apply(inventory, menu, only, menu.quickcraftType, Inventory.ClickType.PICKUP, client);
                }
                Item source = carried.copy();
                int remaining = carried.count();
                int each = switch (menu.quickcraftType) {
                    // Example: 10 items over 3 slots give 3 each, and the 1 left stays on the
                    // cursor.
                    case 0 -> (int) Math.floor((float) source.count() / menu.quickcraftSlots.size());
                    case 1 -> 1;
                    case 2 -> source.maxSize();
                    default -> source.count();
                };
                for (int slot : menu.quickcraftSlots) {
                    Slot place = new Slot(inventory, menu, slot);
                    if (!quickReplace(place.item(), carried) || !place.mayPlace(carried) || menu.quickcraftType != 2 && carried.count() < menu.quickcraftSlots.size()) continue;
                    // The added amount tops up the existing stack and is capped by both the item's
                    // and the slot's max size.
                    int placed = Math.min(each + place.item().count(), Math.min(source.maxSize(), place.maxSize(source)));
                    // Only the items actually added are subtracted, so a capped slot leaves its
                    // surplus on the cursor.
                    remaining -= placed - place.item().count();
                    place.set(source.withCount(placed));
                }
                menu.carried = Optional.of(source.withCount(remaining));
            }
            resetDrag(menu);
        } else {
            resetDrag(menu);
        }
        return true;
    }

    /** Whether {@code carried} can be dropped onto {@code slot}: the slot is empty, or holds the same
     * item with no more than the carried item's max stack size. */
    private static boolean quickReplace(Item slot, Item carried) { return slot.empty() || slot.same(carried) && slot.count() <= carried.maxSize(); }

    /** Ends a drag: status back to 0 and the collected slots cleared. */
    private static void resetDrag(Menu menu) {
        menu.quickcraftStatus = 0;
        menu.quickcraftSlots.clear();
    }
}
