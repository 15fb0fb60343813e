package ac.epsilon.inventory;

import ac.epsilon.session.Client;

/**
 * Index-bound view over a {@link Menu}: it holds the inventory, the menu and a single index, and
 * every read and write forwards to the menu.
 */
record Slot(Inventory inventory, Menu menu, int index) {
    Item item() {
        return menu.item(inventory, index);
    }

    boolean mayPlace(Item input) {
        return menu.mayPlace(inventory, index, input);
    }

    boolean mayPickup() {
        return menu.mayPickup(inventory, index);
    }

    int maxSize(Item stack) {
        return menu.maxSize(index, stack);
    }

    boolean modifiable() {
        return mayPickup() && mayPlace(item());
    }

    void set(Item item) {
        menu.set(inventory, index, item);
        changed();
    }

    void changed() {
        menu.changed(inventory, index);
    }

    void onTake(Item stack, Client client) {
        menu.taken(inventory, index, stack, client);
    }

    // Moves up to max items of input into this slot, as far as the slot accepts them.
    void insert(Item input, int max) {
        // The placement check runs against the incoming stack rather than the current slot
        // contents.
        if (input.empty() || !mayPlace(input)) {
            return;
        }
        Item existing = item();
        // Example: max 64, input 10, limit 16 with 12 present gives min(64, 10, 4) = 4.
        int allowed = Math.min(Math.min(max, input.count()), maxSize(input) - existing.count());
        if (allowed <= 0) {
            return;
        }
        // A non-empty slot holding a different item is left unchanged, as is the input.
        if (existing.empty()) {
            set(input.split(allowed));
        } else if (existing.same(input)) {
            input.shrink(allowed);
            existing.grow(allowed);
            set(existing);
        }
    }

    // Removes up to min(player, container) items if the slot allows taking them.
    Item remove(int player, int container) {
        // A slot that cannot be modified still allows a removal that takes the whole stack, that
        // is container >= count.
        if (!mayPickup() || (!modifiable() && container < item().count())) {
            return Item.EMPTY;
        }
        Item taken = menu.remove(inventory, index, Math.min(player, container));
        // A slot emptied by the removal is reset through set, which also fires the change
        // notification.
        if (!taken.empty() && item().empty()) {
            set(Item.EMPTY);
        }
        return taken;
    }

    // Removes items and fires the take callback for a non-empty result.
    Item take(int player, int container, Client client) {
        Item taken = remove(player, container);
        if (!taken.empty()) {
            onTake(taken, client);
        }
        return taken;
    }
}
