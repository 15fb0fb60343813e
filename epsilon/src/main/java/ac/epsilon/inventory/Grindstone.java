package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Grindstone output: combines two items of the same type, or strips a single enchanted item,
 * keeping only curse enchantments.
 */
final class Grindstone {
    private Grindstone() {
    }

    /**
     * Result of the grindstone for the two input slots. EMPTY when both are empty, either holds more
     * than one item, the types differ, or two non-damageable items can't be combined.
     */
    static Item result(Inventory inventory, Item input, Item additional) {
        // Any input with more than one item blocks the output.
        if ((input.empty() && additional.empty()) || input.count() > 1 || additional.count() > 1) return Item.EMPTY;
        if (!input.empty() && !additional.empty()) {
            if (input.type() != additional.type()) return Item.EMPTY;
            int max = Math.max(input.maxDamage(), additional.maxDamage());
            // combined durability plus a 5% bonus
            int remaining = input.maxDamage() - input.damage() + additional.maxDamage() - additional.damage() + max * 5 / 100;
            int count = 1;
            if (!input.damageable()) {
                // Non-damageable items combine only if they stack and match exactly; the output
                // then counts 2.
                if (input.maxSize() < 2 || !input.matches(additional)) return Item.EMPTY;
                count = 2;
            }
            Item result = input.withCount(count);
            if (result.damageable()) {
                result.component(ComponentTypes.MAX_DAMAGE, max);
                // Damage is clamped at 0 when the combined durability exceeds the max.
                result.damage(Math.max(max - remaining, 0));
            }
            if (result.has(enchantmentComponent(result))) { //merge the second item's enchantments, curses only when not present yet
                Map<EnchantmentType, Integer> merged = new HashMap<>(enchantments(result));
                enchantments(additional).forEach((enchantment, level) -> {
                    // A curse from the second item is added only when the result lacks it; other
                    // enchantments keep the higher level.
                    if (!curse(inventory, enchantment) || merged.getOrDefault(enchantment, 0) == 0) {
                        merged.merge(enchantment, level, Math::max);
                    }
                });
                result.component(enchantmentComponent(result), new ItemEnchantments(merged));
            }
            // Non-curses added by the merge are stripped right here, so only the curse merge shows
            // in the output.
            return removeNonCurses(inventory, result);
        }
        Item item = input.empty() ? additional : input;
        // A single input is copied, so the input slot's item is left untouched.
        return Menu.enchanted(item) ? removeNonCurses(inventory, item.copy()) : Item.EMPTY;
    }

    /** Strips every non-curse enchantment, turns an enchanted book left without enchantments into a
     * plain book, and sets the repair cost from the number of remaining curses. */
    private static Item removeNonCurses(Inventory inventory, Item item) {
        Map<EnchantmentType, Integer> curses = new HashMap<>();
        if (item.has(enchantmentComponent(item))) {
            enchantments(item).forEach((enchantment, level) -> {
                if (curse(inventory, enchantment)) curses.put(enchantment, level);
            });
            item.component(enchantmentComponent(item), new ItemEnchantments(curses));
        }
        if (item.type() == ItemTypes.ENCHANTED_BOOK && curses.isEmpty()) item = item.transmute(ItemTypes.BOOK);
        int cost = 0; //one repair cost step per remaining curse
        for (int i = 0; i < curses.size(); i++) {
            // Cost grows through the anvil repair cost step once per curse, so zero curses give
            // cost 0.
            cost = Anvil.increasedRepairCost(cost);
        }
        item.component(ComponentTypes.REPAIR_COST, cost);
        return item;
    }

    /** Whether the enchantment is in the curse tag. */
    private static boolean curse(Inventory inventory, EnchantmentType enchantment) {
        return inventory.tagged("enchantment", "curse", enchantment.getName().toString());
    }

    /** Stored enchantments for enchanted books, regular enchantments otherwise. */
    static ComponentType<ItemEnchantments> enchantmentComponent(Item item) {
        return item.type() == ItemTypes.ENCHANTED_BOOK ? ComponentTypes.STORED_ENCHANTMENTS : ComponentTypes.ENCHANTMENTS;
    }

    /** Enchantment levels from {@link #enchantmentComponent}, empty when the component is absent. */
    static Map<EnchantmentType, Integer> enchantments(Item item) {
        return item.component(enchantmentComponent(item)).orElse(ItemEnchantments.EMPTY).getEnchantments();
    }
}
