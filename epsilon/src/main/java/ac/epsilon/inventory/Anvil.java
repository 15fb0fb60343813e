/*
 * Simulates an anvil menu: `update` rebuilds the result in slot 2 and the level cost in data key 0
 * from the input in slot 0 and the addition in slot 1, `rename` filters a requested name and
 * reruns `update`, and `take` charges the cost and consumes materials. `take` reads `repairItems`
 * and `onlyRenaming`, which the last `update` set. When enchantments are merged, `enchanting`
 * explores every order of applying the addition's enchantments that could change the outcome, and
 * `inventory.choose` picks one. That pick is cached per `Inputs` when there was more than one
 * candidate.
 */
package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

import net.kyori.adventure.text.Component;

@EqualsAndHashCode
final class Anvil {
  static final int NAME_BOX_LENGTH = 50;
  private String name;
  private int repairItems;
  private boolean onlyRenaming;
  private Item lastInput;
  /**
   * Cache of chosen merge outcomes keyed by everything that can affect them; filled only when
   * several outcomes existed, so the same inputs keep giving the same choice.
   */
  private final Map<Inputs, EnchantmentResult> enchantmentResults;

  Anvil() {
    lastInput = Item.EMPTY;
    enchantmentResults = new HashMap<>();
  }

  /**
   * Returns whether a result can be taken from the anvil.
   *
   * @return true when the cost is positive and the player has enough levels or infinite materials
   *     are enabled.
   */
  boolean mayPickup(Inventory inventory, Menu menu) {
    int cost = menu.data.getOrDefault(0, 0);
    // A missing cost counts as 0, and a zero cost blocks pickup even with infinite materials.
    return (inventory.infiniteMaterials() || inventory.experienceLevel >= cost) && cost > 0;
  }

  /**
   * Charges the level cost and removes the consumed materials and the result from the anvil.
   *
   * @param inventory inventory manager.
   * @param menu active anvil menu.
   */
  void take(Inventory inventory, Menu menu) {
    if (!inventory.infiniteMaterials()) {
      inventory.experienceLevel -= menu.data.getOrDefault(0, 0);
    }
    // `repairItems` is the number of material units the last repair loop used; if the addition
    // stack has no more than that, the whole slot is cleared.
    int consumed = repairItems;
    if (consumed > 0) {
      Item addition = menu.items[1];
      if (!addition.empty() && addition.count() > consumed) {
        addition.shrink(consumed);
        menu.set(inventory, 1, addition);
      } else {
        menu.set(inventory, 1, Item.EMPTY);
      }
    } else if (!onlyRenaming) {
      menu.set(inventory, 1, Item.EMPTY);
    }
    menu.data.put(0, 0);
    menu.set(inventory, 0, Item.EMPTY);
  }

  /**
   * Filters a proposed name and applies it to the current result.
   *
   * @param inventory inventory manager.
   * @param menu active anvil menu.
   * @param requested proposed display name.
   * @return whether the filtered name fits the name box and differs from the current one.
   */
  boolean rename(Inventory inventory, Menu menu, String requested) {
    StringBuilder filtered = new StringBuilder();
    for (int index = 0; index < requested.length(); index++) {
      char c = requested.charAt(index);
      // Keeps characters from space upward except the section sign and DEL (127), so "a\tb"
      // becomes "ab".
      if (c >= ' ' && c != '§' && c != 127) {
        filtered.append(c);
      }
    }
    // Returns false without updating both for an over-long name and for an unchanged one; `name`
    // starts null, so the first rename never matches.
    if (filtered.length() > NAME_BOX_LENGTH || filtered.toString().equals(name)) {
      return false;
    }
    name = filtered.toString();
    Item result = menu.items[2];
    if (!result.empty()) {
      // A blank name removes the custom name instead of setting an empty one.
      if (name.isBlank()) {
        result.remove(ComponentTypes.CUSTOM_NAME);
      } else {
        result.component(ComponentTypes.CUSTOM_NAME, Component.text(name));
      }
    }
    update(inventory, menu);
    return true;
  }

  /**
   * Reacts only when slot 0 differs from the `lastInput` snapshot, so the call from the end of
   * `update` returns at once after `rename` has already run `update`, which ends the recursion.
   */
  void inputChanged(Inventory inventory, Menu menu) {
    Item input = menu.items[0];
    if (lastInput.matches(input)) {
      return;
    }
    lastInput = input.copy();
    if (input.empty()) {
      return;
    }
    // Without a custom name, the empty string is passed on, which `rename` treats as blank and
    // strips any name. With one, the literal name is preferred and the inventory's reported name
    // is the fallback; if neither exists, nothing is renamed.
    String requested = "";
    if (input.has(ComponentTypes.CUSTOM_NAME)) {
      requested = input.literalName().orElse(null);
      if (requested == null) {
        requested = inventory.reportedName(input);
      }
      if (requested == null) {
        return;
      }
    }
    if (rename(inventory, menu, requested)) {
      inventory.sentName(requested);
    }
  }

  void update(Inventory inventory, Menu menu) {
    Item input = menu.items[0];
    onlyRenaming = false;
    menu.data.put(0, 1);
    // Works only when the input carries the component that `Grindstone.enchantmentComponent` picks
    // for it; otherwise the result is cleared.
    if (!input.empty() && input.has(Grindstone.enchantmentComponent(input))) {
      Item result = input.copy();
      Item addition = menu.items[1];
      Map<EnchantmentType, Integer> enchantments = new HashMap<>(Grindstone.enchantments(result));
      // Both prior repair costs are summed in long arithmetic, with missing ones counting as 0 (3
      // + 7 gives a tax of 10), and added to the price at the cost step.
      long tax =
          (long) input.component(ComponentTypes.REPAIR_COST).orElse(0)
              + addition.component(ComponentTypes.REPAIR_COST).orElse(0);
      int price = 0;
      repairItems = 0;
      if (!addition.empty()) {
        boolean book = addition.has(ComponentTypes.STORED_ENCHANTMENTS);
        boolean repairMaterial =
            input.component(ComponentTypes.REPAIRABLE)
                .map(repairable -> inventory.contains("item", repairable.getItems(), addition.type()))
                .orElse(false);
        if (result.damageable() && repairMaterial) {
          // Each unit repairs up to a quarter of max durability: with max 100 and damage 60, units
          // bring damage to 35, 10, then 0, so `repairItems` is 3. Two units stop at damage 10,
          // and an undamaged item clears the result.
          int repair = Math.min(result.damage(), result.maxDamage() / 4);
          if (repair <= 0) {
            clear(menu);
            return;
          }
          while (repair > 0 && repairItems < addition.count()) {
            result.damage(result.damage() - repair);
            price++;
            repair = Math.min(result.damage(), result.maxDamage() / 4);
            repairItems++;
          }
        } else {
          // A non-book addition must be the same item type and damageable to combine.
          if (!book && (result.type() != addition.type() || !result.damageable())) {
            clear(menu);
            return;
          }
          if (result.damageable() && !book) {
            int remaining1 = input.maxDamage() - input.damage();
            int remaining2 = addition.maxDamage() - addition.damage();
            // Combined durability plus a 12% bonus: with max 100, input damage 80 and addition
            // damage 50, remaining is 20 + 50 + 12 = 82, damage becomes 18 and the price rises by
            // 2.
            int remaining = remaining1 + remaining2 + result.maxDamage() * 12 / 100;
            int damage = Math.max(0, result.maxDamage() - remaining);
            if (damage < result.damage()) {
              result.damage(damage);
              price += 2;
            }
          }
          // The key holds copies of both items, their enchantment identities, the
          // infinite-materials flag and both tag maps, so a change to any of them forces a fresh
          // computation.
          Inputs inputs =
              new Inputs(
                  input.copy(),
                  addition.copy(),
                  input.componentIdentity(Grindstone.enchantmentComponent(input)),
                  addition.componentIdentity(Grindstone.enchantmentComponent(addition)),
                  inventory.infiniteMaterials(),
                  inventory.tags("item"),
                  inventory.tags("enchantment"));
          EnchantmentResult outcome = enchantmentResults.get(inputs);
          if (outcome == null) {
            List<EnchantmentResult> outcomes =
                enchanting(inventory, input, addition, enchantments, price, book);
            outcome = inventory.choose(inputs, outcomes);
            if (outcomes.size() > 1) {
              enchantmentResults.put(inputs, outcome);
            }
          }
          // The result is cleared only when some enchantment was refused and none was accepted.
          if (outcome.refused && !outcome.accepted) {
            clear(menu);
            return;
          }
          enchantments = outcome.levels;
          price = outcome.price;
        }
      }
      int namingCost = 0;
      // Naming costs 1 when a non-blank name differs from the input's name, or when there is no
      // name and the input's custom name is removed.
      if (name != null && !name.isBlank()) {
        if (!inventory.itemNameEquals(input, name)) {
          namingCost = 1;
          price++;
          result.component(ComponentTypes.CUSTOM_NAME, Component.text(name));
        }
      } else if (input.has(ComponentTypes.CUSTOM_NAME)) {
        namingCost = 1;
        price++;
        result.remove(ComponentTypes.CUSTOM_NAME);
      }
      // A non-positive price means nothing changed, so the cost is 0 and the result is empty;
      // otherwise tax plus price is clamped into int range.
      int cost = price <= 0 ? 0 : Math.clamp(tax + price, 0, Integer.MAX_VALUE);
      if (price <= 0) {
        result = Item.EMPTY;
      }
      // A pure rename caps the cost at 39, so the following 40-level check never empties its
      // result.
      if (namingCost == price && namingCost > 0) {
        cost = Math.min(cost, 39);
        onlyRenaming = true;
      }
      if (cost >= 40 && !inventory.infiniteMaterials()) {
        result = Item.EMPTY;
      }
      menu.data.put(0, cost);
      if (!result.empty()) {
        // The larger prior repair cost is kept and raised unless only renaming: max(3, 1) = 3
        // becomes 7.
        int repairCost =
            Math.max(
                result.component(ComponentTypes.REPAIR_COST).orElse(0),
                addition.component(ComponentTypes.REPAIR_COST).orElse(0));
        if (namingCost != price || namingCost == 0) {
          repairCost = increasedRepairCost(repairCost);
        }
        result.component(ComponentTypes.REPAIR_COST, repairCost);
        result.component(Grindstone.enchantmentComponent(result), new ItemEnchantments(enchantments));
      }
      menu.items[2] = result;
      // Re-applies the input's own name handling after the result is rebuilt.
      inputChanged(inventory, menu);
      return;
    }
    clear(menu);
  }

  private static void clear(Menu menu) {
    menu.items[2] = Item.EMPTY;
    menu.data.put(0, 0);
  }

  private static List<EnchantmentResult> enchanting(
      Inventory inventory,
      Item input,
      Item addition,
      Map<EnchantmentType, Integer> levels,
      int price,
      boolean book) {
    // Sorting by name makes exploration order, and so the candidate order given to `choose`,
    // deterministic.
    List<Map.Entry<EnchantmentType, Integer>> entries =
        Grindstone.enchantments(addition).entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparing(type -> type.getName().toString())))
            .toList();
    // Breadth-first search over application orders: each `Pending` holds a partial result and the
    // entries not yet applied. Equal states merge in the sets, and each branch drops one entry, so
    // the search ends.
    Set<Pending> pending = Set.of(new Pending(new EnchantmentResult(levels, price, false, false), entries));
    Set<EnchantmentResult> results = new LinkedHashSet<>();
    while (!pending.isEmpty()) {
      Set<Pending> next = new LinkedHashSet<>();
      for (Pending current : pending) {
        // When order can't matter, the remaining entries are applied in sorted order and a single
        // final result is recorded.
        if (orderDoesNotMatter(inventory, input, current)) {
          EnchantmentResult result = current.result;
          for (Map.Entry<EnchantmentType, Integer> entry : current.remaining) {
            result = enchant(inventory, input, result, entry, book);
          }
          results.add(result);
          continue;
        }
        for (Map.Entry<EnchantmentType, Integer> entry : current.remaining) {
          List<Map.Entry<EnchantmentType, Integer>> remaining = new ArrayList<>(current.remaining);
          remaining.remove(entry);
          next.add(new Pending(enchant(inventory, input, current.result, entry, book), remaining));
        }
      }
      pending = next;
    }
    return List.copyOf(results);
  }

  /**
   * True when no remaining entry is compatible, since all would be refused in any order. False for
   * a stack of more than one input with some refusal, or for any mutually exclusive pair among the
   * remaining entries.
   */
  private static boolean orderDoesNotMatter(
      Inventory inventory, Item input, Pending pending) {
    boolean accepts = false;
    boolean refuses = false;
    for (Map.Entry<EnchantmentType, Integer> entry : pending.remaining) {
      if (compatible(inventory, input, pending.result.levels(), entry.getKey())) {
        accepts = true;
      } else {
        refuses = true;
      }
    }
    if (!accepts) {
      return true;
    }
    if (input.count() > 1 && refuses) {
      return false;
    }
    for (Map.Entry<EnchantmentType, Integer> first : pending.remaining) {
      for (Map.Entry<EnchantmentType, Integer> second : pending.remaining) {
        if (exclusive(inventory, input, first.getKey(), second.getKey())) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean compatible(
      Inventory inventory,
      Item input,
      Map<EnchantmentType, Integer> levels,
      EnchantmentType enchantment) {
    // Unless materials are infinite or the input is an enchanted book, the enchantment must
    // support the input's type; it also must not exclude any enchantment already present.
    if (!inventory.infiniteMaterials()
        && input.type() != ItemTypes.ENCHANTED_BOOK
        && !inventory.contains(
            "item", enchantment.getDefinition().getSupportedItems(), input.type())) {
      return false;
    }
    return levels.keySet().stream()
        .noneMatch(other -> exclusive(inventory, input, enchantment, other));
  }

  private static boolean exclusive(
      Inventory inventory, Item input, EnchantmentType first, EnchantmentType second) {
    // An enchantment never excludes itself; otherwise either direction of `excludes` counts.
    return !first.equals(second)
        && (inventory.excludes(first, second, input) || inventory.excludes(second, first, input));
  }

  private static EnchantmentResult enchant(
      Inventory inventory,
      Item input,
      EnchantmentResult previous,
      Map.Entry<EnchantmentType, Integer> entry,
      boolean book) {
    EnchantmentType enchantment = entry.getKey();
    int price = previous.price;
    // Each existing enchantment that conflicts adds 1 to the price, and this is charged even when
    // the entry is then refused.
    for (EnchantmentType other : previous.levels.keySet()) {
      if (exclusive(inventory, input, enchantment, other)) {
        price++;
      }
    }
    if (!compatible(inventory, input, previous.levels, enchantment)) {
      return new EnchantmentResult(previous.levels, price, previous.accepted, true);
    }
    Map<EnchantmentType, Integer> levels = new HashMap<>(previous.levels);
    int current = levels.getOrDefault(enchantment, 0);
    // Equal levels combine to one higher, otherwise the higher one wins, capped at max level: 3
    // and 3 give 4, 2 and 4 give 4, and 5 and 5 with max 5 give 5.
    int level = current == entry.getValue() ? entry.getValue() + 1 : Math.max(current, entry.getValue());
    level = Math.min(level, enchantment.getDefinition().getMaxLevel());
    if (level == 0) {
      levels.remove(enchantment);
    } else {
      levels.put(enchantment, Math.clamp(level, 0, 255));
    }
    int fee = enchantment.getDefinition().getAnvilCost();
    if (book) {
      // Books halve the anvil cost with a minimum of 1: cost 4 at level 3 adds 2 × 3 = 6.
      fee = Math.max(1, fee / 2);
    }
    price += fee * level;
    if (input.count() > 1) {
      // A stacked input always costs 40, which `update` turns into an empty result unless
      // materials are infinite.
      price = 40;
    }
    return new EnchantmentResult(levels, price, true, previous.refused);
  }

  private record Inputs(
      Item input,
      Item addition,
      Item.ComponentIdentity inputEnchantments,
      Item.ComponentIdentity additionEnchantments,
      boolean infiniteMaterials,
      Map<String, List<String>> itemTags,
      Map<String, List<String>> enchantmentTags) {}

  /**
   * Levels are copied into an immutable map, so results compare and hash by content in the sets
   * and the cache.
   */
  private record EnchantmentResult(
      Map<EnchantmentType, Integer> levels, int price, boolean accepted, boolean refused) {
    EnchantmentResult {
      levels = Map.copyOf(levels);
    }
  }

  private record Pending(
      EnchantmentResult result, List<Map.Entry<EnchantmentType, Integer>> remaining) {
    Pending {
      remaining = List.copyOf(remaining);
    }
  }

  /**
   * Doubles and adds one in long arithmetic, capped at Integer.MAX_VALUE: 0 gives 1, 1 gives 3 and
   * 3 gives 7.
   */
  static int increasedRepairCost(int cost) {
    return (int) Math.min(cost * 2L + 1, Integer.MAX_VALUE);
  }

  /**
   * The copy gets its own cache map and input snapshot, so later entries added to one don't appear
   * in the other.
   */
  Anvil copy() {
    Anvil copy = new Anvil();
    copy.name = name;
    copy.repairItems = repairItems;
    copy.onlyRenaming = onlyRenaming;
    copy.lastInput = lastInput.copy();
    copy.enchantmentResults.putAll(enchantmentResults);
    return copy;
  }
}
