package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.recipe.data.MerchantItemCost;
import com.github.retrooper.packetevents.protocol.recipe.data.MerchantOffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * Client-side merchant trade list and selection.
 */
@EqualsAndHashCode
public final class Trades {
    private List<Offer> offers = new ArrayList<>();
    private int active = -1;
    private int selection;
    // Experience accrued from the offers' trades.
    private int xp;

    public record Cost(Item item, Set<String> components) {
        public Cost {
            components = Set.copyOf(components);
        }

        private boolean test(Item input) {
            return item.type() == input.type() && input.satisfies(item, components);
        }
    }

    /**
     * Adapt a decoded merchant offer, keeping the names of each cost's required component types.
     */
    public static Offer of(MerchantOffer offer, Item first, Item second, Item result) {
        return new Offer(
                cost(offer.getFirstInputCost(), first),
                cost(offer.getSecondInputCost(), second),
                result,
                offer.getUses(),
                offer.getMaxUses(),
                offer.getXp(),
                offer.getSpecialPrice(),
                offer.getPriceMultiplier(),
                offer.getDemand());
    }

    private static Cost cost(MerchantItemCost cost, Item item) {
        if (cost == null) {
            return null;
        }
        Set<String> components = cost.getPredicate().getRequiredComponents().stream()
                .map(component -> component.getType().getName().toString())
                .collect(Collectors.toSet());
        return new Cost(item, components);
    }

    void offers(List<Offer> offers, int xp) {
        this.offers = new ArrayList<>(offers);
        this.xp = xp;
    }

    /**
     * Resolve the active offer from the payment slots and publish its result.
     */
    void update(Inventory inventory, Menu menu) {
        active = -1;
        // An empty first slot shifts the second payment forward, so a lone payment in either slot
        // is treated as the first.
        Item first = menu.items[0].empty() ? menu.items[1] : menu.items[0];
        Item second = menu.items[0].empty() ? Item.EMPTY : menu.items[1];
        // No payment clears the result even before any offers have arrived.
        if (first.empty()) {
            menu.items[2] = Item.EMPTY;
            return;
        }
        if (offers.isEmpty()) {
            return; // no offers yet: leave the result as it is
        }
        // Try the inputs in order first, then swapped.
        int found = find(first, second);
        // The exhausted match is recorded as active before the swapped lookup, but the result is
        // cleared if the swapped lookup also fails.
        if (found == -1 || offers.get(found).exhausted()) {
            active = found;
            found = find(second, first);
        }
        if (found == -1 || offers.get(found).exhausted()) {
            menu.items[2] = Item.EMPTY;
            return;
        }
        active = found;
        menu.items[2] = offers.get(found).result().copy();
    }

    private int find(Item first, Item second) {
        // A selection inside the list restricts the match to that single offer, while selection 0
        // or an out-of-range selection searches every offer in order.
        if (selection > 0 && selection < offers.size()) {
            return offers.get(selection).satisfied(first, second) ? selection : -1;
        }
        for (int index = 0; index < offers.size(); index++) {
            if (offers.get(index).satisfied(first, second)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Consume the inputs of the active offer, count a use of it and accrue its experience.
     */
    void take(Inventory inventory, Menu menu, Item carried) {
        // The carried item is marked crafted even when no offer is active.
        carried.crafted();
        if (active < 0 || active >= offers.size()) {
            return;
        }
        int index = active;
        Offer offer = offers.get(index);
        Item first = menu.items[0];
        Item second = menu.items[1];
        // The payment slots keep the order they were found in, so each slot order is tried.
        if (offer.take(first, second) || offer.take(second, first)) {
            offers.set(index, offer.used());
            menu.set(inventory, 0, first);
            menu.set(inventory, 1, second);
        }
        // Experience accrues whenever an active offer exists, even if neither order of the
        // payments satisfied it.
        xp += offer.xp();
    }

    /**
     * Select an offer: return the old payments to the player, then refill both payment slots from
     * matching player-inventory stacks. Returns false when the index names no offer.
     */
    boolean select(Inventory inventory, Menu menu, int index) {
        selection = index;
        // Updating before the range check applies an out-of-range selection and recomputes the
        // result anyway.
        update(inventory, menu);
        if (index < 0 || index >= offers.size()) {
            return false;
        }
        for (int payment = 0; payment < 2; payment++) {
            Item old = menu.items[payment];
            if (old.empty()) {
                continue;
            }
            // Slots 3 to 38 are the player's inventory rows; if an old payment does not fit there,
            // the rest of the selection stops.
            if (!menu.move(inventory, old, 3, 39, true)) {
                return true; // no new inputs get pulled
            }
            menu.set(inventory, payment, old);
        }
        // Payments are filled only when both slots are empty after the old stacks have been
        // returned.
        if (menu.items[0].empty() && menu.items[1].empty()) {
            fill(inventory, menu, 0, offers.get(index).first());
            if (offers.get(index).second() != null) {
                fill(inventory, menu, 1, offers.get(index).second());
            }
        }
        return true;
    }

    // Pulls stacks matching the cost from the player inventory into a payment slot.
    private static void fill(Inventory inventory, Menu menu, int payment, Cost cost) {
        for (int index = 3; index < 39; index++) {
            Item source = menu.item(inventory, index);
            if (source.empty() || !cost.test(source)) {
                continue;
            }
            Item current = menu.items[payment];
            // Only stacks matching what is already in the payment slot are merged in, so the slot
            // never mixes two items.
            if (!current.empty() && !source.same(current)) {
                continue;
            }
            int maximum = source.maxSize();
            int count = Math.min(maximum - current.count(), source.count());
            Item filled = source.withCount(current.count() + count);
            source.shrink(count);
            menu.set(inventory, payment, filled);
            // Filling stops at a full stack; otherwise later matching stacks top it up.
            if (filled.count() >= maximum) {
                return;
            }
        }
    }

    Trades copy() {
        Trades copy = new Trades();
        copy.offers = new ArrayList<>(offers);
        copy.active = active;
        copy.selection = selection;
        copy.xp = xp;
        return copy;
    }

    // A trade offer; the second cost is null when the offer takes a single payment.
    public record Offer(Cost first, Cost second, Item result, int uses, int maxUses, int xp,
                        int specialPrice, float multiplier, int demand) {
        boolean exhausted() {
            return uses >= maxUses;
        }

        // The demand-adjusted count of the first payment, clamped to 1..max stack size.
        int firstCount() {
            // Example: count 10, demand 2, multiplier 0.05 gives 1.0, so extra is 1.
            float scaled = first.item().count() * demand * multiplier;
            int truncated = (int) scaled;
            // The cast truncates toward zero, so negative fractions are lowered by one to give the
            // floor; negative demand then adds nothing.
            int floor = scaled < truncated ? truncated - 1 : truncated;
            int extra = Math.max(0, floor);
            // specialPrice may be negative; the clamp keeps the price at least 1 and no more than
            // a stack.
            return Math.clamp(first.item().count() + extra + specialPrice, 1, first.item().maxSize());
        }

        boolean satisfied(Item first, Item second) {
            return this.first.test(first) && first.count() >= firstCount()
                    && (this.second == null ? second.empty() : this.second.test(second) && second.count() >= this.second.item().count());
        }

        // Consumes both payments if they satisfy the offer.
        boolean take(Item first, Item second) {
            if (!satisfied(first, second)) {
                return false;
            }
            first.shrink(firstCount());
            if (this.second != null) {
                second.shrink(this.second.item().count());
            }
            return true;
        }

        // The offer with one more use.
        Offer used() {
            return new Offer(first, second, result, uses + 1, maxUses, xp, specialPrice, multiplier, demand);
        }
    }
}
