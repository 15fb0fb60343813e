/*
 * Models one open container window on top of a player Inventory, so its slots can be read, changed
 * and clicked without the real window. Each window slot number maps to one of three places: the
 * menu's own items array, the mount's saddle and armor for the first two slots of a mount menu, or
 * a player inventory index through playerSlot. Writes to own slots run changed(), which recomputes
 * results such as grindstone or stonecutter output and consults the per-kind helper objects that
 * the constructor creates. Taking a result goes through remove and then taken, which consume
 * inputs and count crafted items in removeCount, while quickMove routes shift-clicks through
 * quickMoveInto and move.
 */
package ac.epsilon.inventory;

import ac.epsilon.session.Client;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * Lombok builds equals and hashCode from every instance field, comparing the items array by
 * content, so two copies made with copy() are equal until one of them changes.
 */
@EqualsAndHashCode
public final class Menu {
    final int id;
    final Kind kind;
    /**
     * Holds only the container's own slots; player inventory slots are read from the Inventory.
     * For CRAFTER_3X3 there is one extra element at index 9 that backs window slot 45, the result.
     */
    final Item[] items;
    int stateId;
    /**
     * The stack on the cursor, starting as an Optional of the empty item.
     */
    Optional<Item> carried = Optional.of(Item.EMPTY);
    /**
     * Window properties by index; loom and stonecutter use key 0 for the selected entry with -1
     * for none, crafter slots use a value of 1 to refuse placement, and enchantment menus use keys
     * 0 to 2 for costs.
     */
    final Map<Integer, Integer> data = new HashMap<>();
    int quickcraftStatus, quickcraftType;
    /**
     * Insertion order is kept and a repeated slot is stored once.
     */
    final Set<Integer> quickcraftSlots = new LinkedHashSet<>();
    /**
     * Items taken from the result slot of a crafting, furnace or merchant menu since the last
     * taken() or quickMove reset; taken() only marks a crafting result as crafted when this is
     * above zero.
     */
    private int removeCount;
    /**
     * The stonecutter input type seen last and its recipe count; both are recomputed only when
     * slot 0 changes to a different type.
     */
    private ItemType stonecutterInput;
    private int stonecutterRecipes;
    Inventory.RecipeInputs recipeInputs = Inventory.RecipeInputs.EMPTY;
    /**
     * Each helper is non-null only for its own kind, and mount only when built through the mount
     * constructor.
     */
    Anvil anvil;
    Loom loom;
    Lectern lectern;
    Beacon beacon;
    Trades trades;
    Mount mount;
    /**
     * Number of mount storage slots that follow the two equipment slots.
     */
    private int mountInventorySize;
    /**
     * Once set these stay true, because showMountSlots only ORs new values in.
     */
    private boolean saddleShown, bodyShown;

    /**
     * Uses the kind's own slot count, such as 27 for a shulker box.
     */
    public Menu(int id, Kind kind) {
        this(id, kind, kind.slots);
    }

    /**
     * Two equipment slots plus three storage slots per column, except for a nautilus, which gets
     * the two equipment slots only; for example 5 columns give 17 own slots and a window size of
     * 53.
     */
    Menu(int id, Mount mount, int columns) {
        this(id, Kind.MOUNT, mount.nautilus() ? 2 : 2 + 3 * columns);
        this.mount = mount;
        mountInventorySize = 3 * columns;
    }

    /**
     * Loom and stonecutter start with no selection (-1), and the stonecutter input starts as AIR
     * so the first placement of another type in slot 0 recomputes its recipes.
     */
    public Menu(int id, Kind kind, int slots) {
        this.id = id;
        this.kind = kind;
        items = new Item[kind == Kind.CRAFTER_3X3 ? slots + 1 : slots];
        Arrays.fill(items, Item.EMPTY);
        if (kind == Kind.ANVIL) anvil = new Anvil();
        if (kind == Kind.LOOM) loom = new Loom();
        if (kind == Kind.LECTERN) lectern = new Lectern();
        if (kind == Kind.BEACON) beacon = new Beacon();
        if (kind == Kind.MERCHANT) trades = new Trades();
        if (kind == Kind.LOOM || kind == Kind.STONECUTTER) data.put(0, -1);
        if (kind == Kind.STONECUTTER) stonecutterInput = ItemTypes.AIR;
    }

    /**
     * Latches the equipment slots as shown; a slot that later becomes inactive stays shown.
     */
    void showMountSlots(Inventory inventory) {
        if (mount == null) return;
        saddleShown |= mount.active(inventory, 0);
        bodyShown |= mount.active(inventory, 1);
    }

    /**
     * With live set the mount decides now, otherwise the latched flags decide; every other slot is
     * always hoverable.
     */
    boolean hoverable(Inventory inventory, int slot, boolean live) {
        if (mount != null && slot >= 0 && slot < 2) {
            if (live) return mount.active(inventory, slot);
            return slot == 0 ? saddleShown : bodyShown;
        }
        return true;
    }

    public int id() { return id; }
    public int stateId() { return stateId; }
    public Kind kind() { return kind; }
    public Optional<Item> carried() { return carried; }
    /**
     * Returns an unmodifiable copy, so callers cannot change the window properties through it.
     */
    public Map<Integer, Integer> data() { return Map.copyOf(data); }

    // Player and crafter menus have 46 slots, the lectern exposes only its book,
    // other menus add the 36 player inventory slots after their own
    public int size() {
        return kind == Kind.PLAYER || kind == Kind.CRAFTER_3X3 ? 46 :
                kind == Kind.LECTERN ? 1 : items.length + 36;
    }

    // Translates between this window's player slots and their index in the player inventory
    int playerSlot(int slot) {
        if (kind == Kind.PLAYER) {
            if (slot < 5) return -1; // result and crafting grid
            // Window slots 5 to 8 map in reverse, so 5 (helmet) becomes 39 and 8 (boots) becomes
            // 36.
            if (slot < 9) return 44 - slot; // armor
            if (slot < 36) return slot; // 9-35 are the main inventory
            // Window 36 to 44 become hotbar indices 0 to 8, and window 45 becomes 40.
            return slot == 45 ? 40 : slot - 36; // offhand and the hotbar
        }
        if (kind == Kind.CRAFTER_3X3 && slot == 45) return -1; // crafter result slot
        // Other menus list the 27 main rows first and the hotbar last, so with 27 own slots window
        // 27 becomes index 9 and window 54 becomes index 0.
        return slot < playerStart() ? -1 : (slot - playerStart() + 9) % 36;
    }

    /**
     * Rejects any slot outside size(), so a lectern accepts only slot 0.
     */
    public Item item(Inventory inventory, int slot) {
        if (slot < 0 || slot >= size()) throw new IllegalArgumentException("invalid menu slot: " + slot);
        if (mount != null && slot < 2) return slot == 0 ? mount.saddle : mount.armor;
        var player = playerSlot(slot);
        return player < 0 ? items[ownSlot(slot)] : inventory.item(player);
    }

    /**
     * Player slots go straight to the inventory without running changed(); own slots run changed()
     * so derived results stay current.
     */
    void set(Inventory inventory, int slot, Item item) {
        if (slot < 0 || slot >= size()) throw new IllegalArgumentException("invalid menu slot: " + slot);
        if (mount != null && slot < 2) {
            if (slot == 0) mount.saddle = item; else mount.armor = item;
            return;
        }
        var player = playerSlot(slot);
        if (player < 0) {
            items[ownSlot(slot)] = item;
            // A stack of 120 whose item allows 64 is shrunk by 56, in place on the stored item;
            // whole-stack results are left unclamped.
            if (kind != Kind.PLAYER && kind != Kind.CRAFTING && kind != Kind.CRAFTER_3X3 && !wholeResult(slot))
                // clamp the stack to the slot's limit
                item.shrink(Math.max(0, item.count() - Math.min(99, item.maxSize())));
            changed(inventory, slot);
        } else {
            inventory.set(player, item);
        }
    }

    /**
     * The crafter result shows as window slot 45 but lives in items[9].
     */
    private int ownSlot(int slot) {
        return kind == Kind.CRAFTER_3X3 && slot == 45 ? 9 : slot;
    }

    /**
     * The player menu starts at 9 because its armor slots 5 to 8 belong to the inventory;
     * playerEnd therefore stops at 45 and leaves out the offhand slot.
     */
    private int playerStart() { return kind == Kind.PLAYER || kind == Kind.CRAFTER_3X3 ? 9 : items.length; }
    private int playerEnd() { return playerStart() + 36; }

    /**
     * Kinds without a result return -1, which never matches a real slot.
     */
    private int resultSlot() {
        return switch (kind) {
            case CRAFTING, PLAYER -> 0;
            case FURNACE, BLAST_FURNACE, SMOKER -> 2;
            case ANVIL, GRINDSTONE, MERCHANT, CARTOGRAPHY_TABLE -> 2;
            case STONECUTTER -> 1;
            case LOOM, SMITHING -> 3;
            case CRAFTER_3X3 -> 45;
            default -> -1;
        };
    }

    /**
     * These results are taken as one whole stack, so remove() empties them regardless of the
     * amount and set() does not clamp them.
     */
    private boolean wholeResult(int slot) {
        return slot == resultSlot() && switch (kind) {
            case CRAFTING, PLAYER, MERCHANT, SMITHING, ANVIL, GRINDSTONE,
                    CARTOGRAPHY_TABLE, STONECUTTER -> true;
            default -> false;
        };
    }

    /**
     * Result slots never accept items, and the player's own area accepts anything; the rest is
     * decided per kind, and any kind not listed accepts every item.
     */
    boolean mayPlace(Inventory inventory, int slot, Item item) {
        if (slot == resultSlot()) return false;
        if (kind == Kind.PLAYER && slot >= 5 && slot < 9) return ItemRules.playerArmor(inventory, item, armorSlot(slot));
        if (slot >= playerStart()) return true;
        return switch (kind) {
            // Slot 0 takes any input; slot 1 takes only fuel or a bucket, since slot 2 was already
            // refused as the result.
            case FURNACE, BLAST_FURNACE, SMOKER -> slot == 0 || ItemRules.fuel(inventory, item) || item.type() == ItemTypes.BUCKET;
            case LOOM -> loom.mayPlace(inventory, slot, item);
            case SMITHING -> recipeInput(switch (slot) {
                case 0 -> "smithing_template";
                case 1 -> "smithing_base";
                default -> "smithing_addition";
            }, item);
            case CARTOGRAPHY_TABLE -> slot == 0
                    ? item.has(ComponentTypes.MAP_ID)
                    : item.type() == ItemTypes.PAPER || item.type() == ItemTypes.MAP || item.type() == ItemTypes.GLASS_PANE;
            case GRINDSTONE -> item.damageable() || enchanted(item);
            case ENCHANTMENT -> slot == 0 || item.type() == ItemTypes.LAPIS_LAZULI;
            // Slots 0 to 2 take potions, slot 3 the ingredient, and slot 4 anything tagged as
            // brewing fuel.
            case BREWING_STAND -> slot < 3 ? ItemRules.potion(item)
                    : slot == 3 ? ItemRules.brewingIngredient(item)
                    : inventory.tagged("item", "brewing_fuel", item.type().getName().toString());
            case BEACON -> inventory.tagged("item", "beacon_payment_items", item.type().getName().toString());
            case SHULKER_BOX -> ItemRules.fitsContainer(item);
            case CRAFTER_3X3 -> data.getOrDefault(slot, 0) != 1;
            case MOUNT -> slot >= 2 || mount != null && mount.mayPlace(inventory, item, slot);
            default -> true;
        };
    }

    /**
     * Outside creative mode, armor in the player armor slots or the mount equipment slots stays
     * put while ItemRules marks it locked; the anvil result also asks the anvil.
     */
    boolean mayPickup(Inventory inventory, int slot) {
        if (kind == Kind.CRAFTER_3X3 && slot == 45) return false; // the crafter result cannot be taken
        if (!inventory.creative() && (kind == Kind.PLAYER && slot >= 5 && slot < 9
                || mount != null && slot < 2))
            return !ItemRules.armorLocked(item(inventory, slot));
        return kind != Kind.ANVIL || slot != 2 || anvil.mayPickup(inventory, this);
    }

    // Some slots hold a single item; others are limited only by the item
    int maxSize(int slot, Item item) {
        boolean restricted = switch (kind) {
            case BREWING_STAND -> slot < 3;
            case BEACON, ENCHANTMENT -> slot == 0;
            case MOUNT -> slot < 2;
            case FURNACE, BLAST_FURNACE, SMOKER -> slot == 1 && item.type() == ItemTypes.BUCKET;
            case PLAYER -> slot >= 5 && slot < 9;
            case null, default -> false;
        };
        return Math.min(restricted ? 1 : 99, item.maxSize());
    }

    /**
     * Meant for window slots 5 to 8 only; any other slot falls through to BOOTS.
     */
    private static EquipmentSlot armorSlot(int slot) {
        return switch (slot) {
            case 5 -> EquipmentSlot.HELMET;
            case 6 -> EquipmentSlot.CHEST_PLATE;
            case 7 -> EquipmentSlot.LEGGINGS;
            default -> EquipmentSlot.BOOTS;
        };
    }

    private boolean recipeInput(String recipe, Item item) {
        return recipeInputs.contains(recipe, item.type());
    }

    /**
     * Covers both applied enchantments and those stored on books; a missing component counts as
     * empty.
     */
    static boolean enchanted(Item item) {
        return !item.component(ComponentTypes.ENCHANTMENTS).orElse(ItemEnchantments.EMPTY).isEmpty()
                || !item.component(ComponentTypes.STORED_ENCHANTMENTS).orElse(ItemEnchantments.EMPTY).isEmpty();
    }

    private boolean furnace() { return kind == Kind.FURNACE || kind == Kind.BLAST_FURNACE || kind == Kind.SMOKER; }
    private boolean crafting() { return kind == Kind.PLAYER || kind == Kind.CRAFTING; }

    /**
     * False for every merchant slot and for the results of crafting, smithing, cartography and
     * stonecutter menus; true for all others.
     */
    boolean canCollect(int slot) {
        if (kind == Kind.MERCHANT) return false;
        return slot != resultSlot() || !crafting() && kind != Kind.SMITHING &&
                kind != Kind.CARTOGRAPHY_TABLE && kind != Kind.STONECUTTER;
    }

    Item remove(Inventory inventory, int slot, int amount) {
        var item = item(inventory, slot);
        // Counted before splitting and capped at the stack size, so asking for 10 from a stack of
        // 4 adds 4.
        if (slot == resultSlot() && (crafting() || furnace() || kind == Kind.MERCHANT)) removeCount += Math.min(amount, item.count());
        // Returns the stored result itself, with no call to changed().
        if (wholeResult(slot)) { // these menu types replace the result stack instead
            items[ownSlot(slot)] = Item.EMPTY;
            return item;
        }
        // Splitting 4 from a stack of 10 returns 4 and leaves 6; a slot that ends empty is cleared
        // so no empty stack stays behind.
        if (item.empty() || amount <= 0) return Item.EMPTY;
        var split = item.split(amount);
        if (item.empty()) {
            var player = playerSlot(slot);
            if (player < 0) items[ownSlot(slot)] = Item.EMPTY;
            else inventory.set(player, Item.EMPTY);
        }
        if (playerSlot(slot) < 0) changed(inventory, slot);
        return split;
    }

    /**
     * Only own slots affect the menu's derived state, so changes to player slots return at once.
     */
    void changed(Inventory inventory, int slot) {
        if (playerSlot(slot) >= 0) return;
        switch (kind) {
            case ANVIL -> {
                anvil.inputChanged(inventory, this);
                // Input changes always reach the anvil, but only slots 0 and 1 ask it to rebuild
                // the output.
                if (slot < 2) anvil.update(inventory, this);
            }
            case ENCHANTMENT -> {
                // Clear the offers when the item cannot be enchanted
                if (slot == 0 && (!items[0].has(ComponentTypes.ENCHANTABLE) || enchanted(items[0])))
                    for (int opt = 0; opt < 3; opt++) {
                        // Each option gets a zero cost and -1 in its two other properties.
                        data.put(opt, 0);
                        data.put(4 + opt, -1);
                        data.put(7 + opt, -1);
                    }
            }
            case GRINDSTONE -> {
                if (slot < 2) items[2] = Grindstone.result(inventory, items[0], items[1]);
            }
            case LOOM -> {
                if (slot < 3) loom.update(inventory, this);
            }
            // Any own-slot change, including the result, lets the trades recompute.
            case MERCHANT -> trades.update(inventory, this);
            case SMITHING -> {
                // Changing an input clears the smithing result.
                if (slot < 3) items[3] = Item.EMPTY;
            }
            case CARTOGRAPHY_TABLE -> {
                if (items[0].empty() || items[1].empty()) items[2] = Item.EMPTY;
            }
            case STONECUTTER -> {
                // Compares types only, so a change in count with the same item keeps the selection
                // and result.
                if (slot == 0 && stonecutterInput != items[0].type()) {
                    stonecutterInput = items[0].type();
                    stonecutterRecipes = inventory.stonecutterRecipes(items[0]);
                    data.put(0, -1);
                    items[1] = Item.EMPTY;
                }
            }
            default -> {}
        }
    }

    // Counts results swapped out of the crafting output
    void swapped(int slot, int count) {
        // Only the result of a player or crafting menu is counted.
        if (crafting() && slot == 0) removeCount += count;
    }

    /**
     * Applies only to crafting and cartography results; other kinds mark results in taken() or
     * quickMove.
     */
    void crafted(int slot, Item result) {
        if (slot == resultSlot() && (crafting() || kind == Kind.CARTOGRAPHY_TABLE)) result.crafted();
    }

    /**
     * Runs after a slot is taken from: non-result slots just run changed(), while taking a result
     * consumes its inputs by kind.
     */
    void taken(Inventory inventory, int slot, Item result, Client client) {
        if (slot != resultSlot()) {
            changed(inventory, slot);
            return;
        }
        if (crafting()) {
            // Marks the result only if remove() or swapped() counted items, then resets the count
            // for the next craft.
            if (removeCount > 0) result.crafted();
            removeCount = 0;
            // Starts at 1 to skip the result; the player menu covers its 4 grid slots and a
            // crafting table its 9.
            for (int i = 1; i < items.length; i++) {
                // Put crafting remainders back into the grid, or into the inventory
                var returned = items[i].remainder();
                // The remainder is read before the ingredient is used up, since remove() may empty
                // the slot.
                remove(inventory, i, 1);
                if (returned.empty()) continue;
                if (items[i].empty()) set(inventory, i, returned);
                else if (items[i].same(returned)) {
                    // A slot left with 2 and a matching remainder of 1 ends with 3, written
                    // through set().
                    returned.grow(items[i].count());
                    set(inventory, i, returned);
                } else {
                    // A remainder that fits neither way goes to the inventory and is also reported
                    // through dropped().
                    inventory.add(returned);
                    inventory.dropped(returned);
                }
            }
        } else if (furnace()) {
            // Furnace results are always marked, whatever removeCount holds.
            result.crafted();
            removeCount = 0;
        } else {
            switch (kind) {
                case ANVIL -> anvil.take(inventory, this);
                case GRINDSTONE -> {
                    set(inventory, 0, Item.EMPTY);
                    set(inventory, 1, Item.EMPTY);
                }
                case LOOM -> {
                    remove(inventory, 0, 1);
                    remove(inventory, 1, 1);
                    // One banner and one dye are used up, and the pattern choice is cleared once
                    // either runs out.
                    if (items[0].empty() || items[1].empty()) data.put(0, -1);
                }
                case MERCHANT -> {
                    trades.take(inventory, this, result);
                    removeCount = 0;
                }
                case SMITHING -> {
                    result.crafted();
                    // Writing the shrunk inputs back through set() runs changed(), which clears
                    // the smithing result.
                    for (int i = 0; i < 3; i++) if (!items[i].empty()) {
                        items[i].shrink(1);
                        set(inventory, i, items[i]);
                    }
                }
                case CARTOGRAPHY_TABLE -> {
                    remove(inventory, 0, 1);
                    remove(inventory, 1, 1);
                    result.crafted();
                }
                case STONECUTTER -> {
                    result.crafted();
                    remove(inventory, 0, 1);
                    // remove() resets the stonecutter only when the input type changes, so the
                    // result is cleared here as well.
                    items[1] = Item.EMPTY;
                }
                default -> {}
            }
        }
    }

    /**
     * Two passes over slots start to end-1 (or backwards when fromEnd is set): first top up
     * matching stacks, then put the rest into the first empty slot that accepts it. Only one empty
     * slot is filled per call, and the return value tells whether anything moved. For example 40
     * items meeting a stack of 50 with limit 64 fill it to 64 and leave 26 for an empty slot.
     */
    boolean move(Inventory inventory, Item item, int start, int end, boolean fromEnd) {
        boolean moved = false;
        int index = fromEnd ? end - 1 : start, step = fromEnd ? -1 : 1;
        if (item.stackable()) for (; !item.empty() && index >= start && index < end; index += step) {
            var slot = new Slot(inventory, this, index);
            var existing = slot.item();
            if (!existing.same(item)) continue;
            int count = existing.count() + item.count(), max = slot.maxSize(existing);
            if (count <= max) {
                item.shrink(item.count());
                existing.grow(count - existing.count());
                slot.changed();
                moved = true;
            } else if (existing.count() < max) {
                item.shrink(max - existing.count());
                existing.grow(max - existing.count());
                slot.changed();
                moved = true;
            }
        }
        if (!item.empty()) for (index = fromEnd ? end - 1 : start; index >= start && index < end; index += step) {
            var slot = new Slot(inventory, this, index);
            if (slot.item().empty() && slot.mayPlace(item)) {
                // A slot limited to 1, such as a brewing bottle slot, takes one item and leaves
                // the rest in item.
                slot.set(item.split(Math.min(item.count(), slot.maxSize(item))));
                slot.changed();
                moved = true;
                break;
            }
        }
        return moved;
    }

    /**
     * Shift-click handling: moves the clicked stack to its target, returns a copy of the stack as
     * it was, or EMPTY when nothing moved.
     */
    Item quickMove(Inventory inventory, int index, Client client) {
        if (kind == Kind.LECTERN) return Item.EMPTY;
        if (mount != null) return quickMoveMount(inventory, index);
        var slot = new Slot(inventory, this, index);
        var item = slot.item();
        if (item.empty()) return Item.EMPTY;
        // The copy keeps the count before moving, so the moved amount is the difference.
        var original = item.copy();
        // Here only crafting-table, cartography and stonecutter results are marked before moving;
        // player-menu crafting is marked below through removeCount.
        if (index == resultSlot() && (kind == Kind.CRAFTING || kind == Kind.CARTOGRAPHY_TABLE || kind == Kind.STONECUTTER)) item.crafted();

        if (!quickMoveInto(inventory, index, item)) return Item.EMPTY;

        // Moved result items feed removeCount, and the count is reset as soon as the result is
        // marked.
        if (index == resultSlot() && (crafting() || furnace() || kind == Kind.MERCHANT))
            if (original.count() - item.count() > 0) {
                removeCount += original.count() - item.count();
                if (removeCount > 0 || furnace() || kind == Kind.MERCHANT) original.crafted();
                removeCount = 0;
            }
        if (item.empty()) slot.set(Item.EMPTY);
        else slot.changed();
        if (item.count() == original.count()) return Item.EMPTY;
        // Brewing stands hand over the stack as it was before moving; other menus hand over what
        // is left.
        slot.onTake(kind == Kind.BREWING_STAND ? original : item, client);
        // Whatever is left of a crafting or stonecutter result after moving is passed to
        // dropped().
        if (index == resultSlot() && (crafting() || kind == Kind.STONECUTTER)) inventory.dropped(item);
        return original;
    }

    /**
     * For a mount with 5 columns start is 17, so 17 to 43 are the main rows and 44 to 52 the
     * hotbar. Equipment and storage go to the player area from the end; player items try the body
     * slot, then the saddle, then storage.
     */
    private Item quickMoveMount(Inventory inventory, int index) {
        var slot = new Slot(inventory, this, index);
        var item = slot.item();
        if (item.empty()) return Item.EMPTY;
        var original = item.copy();
        int start = 2 + mountInventorySize;
        if (index < start) {
            if (!move(inventory, item, start, size(), true)) return Item.EMPTY;
        } else if (mayPlace(inventory, 1, item) && item(inventory, 1).empty()) {
            if (!move(inventory, item, 1, 2, false)) return Item.EMPTY;
        } else if (mayPlace(inventory, 0, item) && item(inventory, 0).empty()) {
            if (!move(inventory, item, 0, 1, false)) return Item.EMPTY;
        } else if (mountInventorySize == 0 || !move(inventory, item, 2, start, false)) {
            // Fall back to moving between the inventory rows and the hotbar
            if (index >= start + 27 && index < start + 36) move(inventory, item, start, start + 27, false);
            else if (index >= start && index < start + 27) move(inventory, item, start + 27, start + 36, false);
            return Item.EMPTY;
        }
        if (item.empty()) slot.set(Item.EMPTY);
        else slot.changed();
        return original;
    }

    private boolean quickMoveInto(Inventory inventory, int index, Item item) {
        int playerStart = playerStart(), playerEnd = playerEnd();
        // Items leaving the container go to the player area, filled from the end for the kinds
        // listed and for result slots, and from the start otherwise.
        if (index < playerStart) return move(inventory, item, playerStart, playerEnd, switch (kind) {
            case GENERIC_9X1, GENERIC_9X2, GENERIC_9X3, GENERIC_9X4, GENERIC_9X5, GENERIC_9X6, CRAFTER_3X3,
                    GENERIC_3X3, SHULKER_BOX, HOPPER, BEACON, ENCHANTMENT, BREWING_STAND, MOUNT -> true;
            default -> index == resultSlot();
        });
        return switch (kind) {
            case GENERIC_9X1, GENERIC_9X2, GENERIC_9X3, GENERIC_9X4, GENERIC_9X5, GENERIC_9X6, GENERIC_3X3,
                    CRAFTER_3X3, HOPPER, SHULKER_BOX -> move(inventory, item, 0, playerStart, false);
            case ANVIL -> move(inventory, item, 0, 2, false);
            case FURNACE, BLAST_FURNACE, SMOKER -> {
                var input = kind == Kind.FURNACE ? "furnace_input"
                        : kind == Kind.BLAST_FURNACE ? "blast_furnace_input" : "smoker_input";
                // Recipe inputs go to slot 0, fuel to slot 1, and anything else between the rows
                // and the hotbar.
                yield recipeInput(input, item) ? move(inventory, item, 0, 1, false)
                        : ItemRules.fuel(inventory, item) ? move(inventory, item, 1, 2, false)
                        : moveBetweenRows(inventory, index, item);
            }
            // A successful fuel move reports no move
            case BREWING_STAND -> mayPlace(inventory, 4, item) ? !move(inventory, item, 4, 5, false)
                          && (!mayPlace(inventory, 3, item) || move(inventory, item, 3, 4, false))
                    : mayPlace(inventory, 3, item) ? move(inventory, item, 3, 4, false)
                    : ItemRules.potion(item) ? move(inventory, item, 0, 3, false)
                    : moveBetweenRows(inventory, index, item);
            // Only a single item goes into an empty payment slot.
            case BEACON -> items[0].empty() && mayPlace(inventory, 0, item) && item.count() == 1
                    ? move(inventory, item, 0, 1, false) : moveBetweenRows(inventory, index, item);
            case ENCHANTMENT -> {
                // Lapis goes to slot 1; other items put one into an empty slot 0 through set(), so
                // changed() runs, and there is no row fallback.
                if (item.type() == ItemTypes.LAPIS_LAZULI) yield move(inventory, item, 1, 2, true);
                if (items[0].empty() && mayPlace(inventory, 0, item)) {
                    set(inventory, 0, item.split(1));
                    yield true;
                }
                yield false;
            }
            // Both inputs are tried together while either is empty.
            case GRINDSTONE -> items[0].empty() || items[1].empty() ? move(inventory, item, 0, 2, false)
                    : moveBetweenRows(inventory, index, item);
            case LOOM -> {
                // Uses the first of slots 0 to 2 that accepts the item.
                int slot = mayPlace(inventory, 0, item) ? 0 : mayPlace(inventory, 1, item) ? 1
                        : mayPlace(inventory, 2, item) ? 2 : -1;
                yield slot >= 0 ? move(inventory, item, slot, slot + 1, false) : moveBetweenRows(inventory, index, item);
            }
            // Tries the grid in slots 1 to 9 first.
            case CRAFTING -> move(inventory, item, 1, 10, false) || moveBetweenRows(inventory, index, item);
            case CARTOGRAPHY_TABLE -> mayPlace(inventory, 0, item) ? move(inventory, item, 0, 1, false)
                    : mayPlace(inventory, 1, item) ? move(inventory, item, 1, 2, false)
                    : moveBetweenRows(inventory, index, item);
            case STONECUTTER -> inventory.recipeInput("stonecutter_input", item)
                    ? move(inventory, item, 0, 1, false) : moveBetweenRows(inventory, index, item);
            case LECTERN -> false;
            case MERCHANT -> moveBetweenRows(inventory, index, item);
            case SMITHING -> {
                boolean empty = false;
                // The move covers all three inputs once any empty input accepts the item.
                for (int slot = 0; slot < 3; slot++) empty |= items[slot].empty() && mayPlace(inventory, slot, item);
                yield empty ? move(inventory, item, 0, 3, false) : moveBetweenRows(inventory, index, item);
            }
            case PLAYER -> {
                // Wearable items go to their empty equipment slot; the offhand moves into slots 9
                // to 44, and anything else moves between the rows and the hotbar.
                int slot = switch (ItemRules.equipmentSlot(item)) {
                    case HELMET -> 5;
                    case CHEST_PLATE -> 6;
                    case LEGGINGS -> 7;
                    case BOOTS -> 8;
                    case OFF_HAND -> 45;
                    default -> -1;
                };
                yield slot >= 0 && item(inventory, slot).empty() ? move(inventory, item, slot, slot + 1, false)
                        : index == 45 ? move(inventory, item, 9, 45, false) : moveBetweenRows(inventory, index, item);
            }
            case MOUNT -> move(inventory, item, 2, playerStart, false) || moveBetweenRows(inventory, index, item);
        };
    }

    /**
     * Moves the 27 main rows to the 9 hotbar slots and back; with 27 own slots, index 30 goes to
     * 54 to 62 and index 56 goes to 27 to 53.
     */
    private boolean moveBetweenRows(Inventory inventory, int index, Item item) {
        int playerStart = playerStart(), playerEnd = playerEnd();
        return index < playerStart + 27 ? move(inventory, item, playerStart + 27, playerEnd, false) :
                move(inventory, item, playerStart, playerStart + 27, false);
    }

    /**
     * Checks a menu button press; enchantment and stonecutter options are handled here, while the
     * lectern and loom decide through their helpers.
     */
    boolean button(Inventory inventory, int id) {
        return switch (kind) {
            case ENCHANTMENT -> {
                // Only options 0 to 2 with an item and a positive cost are valid.
                if (id < 0 || id >= 3 || items[0].empty() || data.getOrDefault(id, 0) <= 0) yield false;
                // Without infinite materials, option n needs at least n+1 lapis, n+1 levels and as
                // many levels as its cost.
                if (!inventory.infiniteMaterials() && (items[1].count() < id + 1 ||
                        inventory.experienceLevel < id + 1 || inventory.experienceLevel < data.getOrDefault(id, 0)))
                    yield false;
                yield true;
            }
            case LECTERN -> lectern.button(id, data.getOrDefault(0, 0));
            case LOOM -> loom.button(this, id);
            case STONECUTTER -> {
                // Accepted ids are rounded up to whole rows of 4 and at least 12; with 5 recipes
                // ids 0 to 11 are accepted, but only 0 to 4 change the selection and clear the
                // result.
                int rows = 4 * ((stonecutterRecipes + 3) / 4), selected = data.getOrDefault(0, -1);
                int slots = Math.max(12, rows);
                if (items[0].empty() || stonecutterRecipes <= 0 || id < 0 || id >= slots || selected == id) yield false;
                if (id >= 0 && id < stonecutterRecipes) {
                    data.put(0, id);
                    items[1] = Item.EMPTY;
                }
                yield true;
            }
            default -> false;
        };
    }

    Menu copy(Item.Copies copies) {
        // The crafter count is reduced by one because the constructor adds the result slot back.
        var copy = new Menu(id, kind, kind == Kind.CRAFTER_3X3 ? items.length - 1 : items.length);
        for (int i = 0; i < items.length; i++) copy.items[i] = copies.copy(items[i]);
        copy.stateId = stateId;
        copy.carried = carried.map(copies::copy);
        // Replaces the defaults that the new menu's constructor put in data.
        copy.data.putAll(data);
        copy.quickcraftStatus = quickcraftStatus;
        copy.quickcraftType = quickcraftType;
        copy.quickcraftSlots.addAll(quickcraftSlots);
        copy.removeCount = removeCount;
        copy.stonecutterInput = stonecutterInput;
        copy.stonecutterRecipes = stonecutterRecipes;
        // Assigned directly rather than copied, so both menus share the same recipe inputs.
        copy.recipeInputs = recipeInputs;
        copy.anvil = anvil == null ? null : anvil.copy();
        copy.loom = loom == null ? null : loom.copy();
        copy.lectern = lectern == null ? null : lectern.copy();
        copy.beacon = beacon == null ? null : beacon.copy();
        copy.trades = trades == null ? null : trades.copy();
        copy.mount = mount == null ? null : mount.copy(copies);
        copy.mountInventorySize = mountInventorySize;
        copy.saddleShown = saddleShown;
        copy.bodyShown = bodyShown;
        return copy;
    }

    /**
     * Each kind stores its count of own slots; the player menu's 5 are the result and the 2x2
     * grid, since its armor and offhand belong to the inventory.
     */
    public enum Kind {
        GENERIC_9X1(9), GENERIC_9X2(18), GENERIC_9X3(27), GENERIC_9X4(36), GENERIC_9X5(45), GENERIC_9X6(54),
        GENERIC_3X3(9), CRAFTER_3X3(9), ANVIL(3), BEACON(1), BLAST_FURNACE(3), BREWING_STAND(5), CRAFTING(10),
        ENCHANTMENT(2), FURNACE(3), GRINDSTONE(3), HOPPER(5), LECTERN(1), LOOM(4), MERCHANT(3),
        SHULKER_BOX(27), SMITHING(4), SMOKER(3), CARTOGRAPHY_TABLE(3), STONECUTTER(2),
        PLAYER(5), MOUNT(2);

        final int slots;

        Kind(int slots) { this.slots = slots; }

        public int slots() { return slots; }

        /**
         * Matches namespaced recipe book categories; a null category or any other kind gives
         * false.
         */
        boolean showsRecipes(String category) {
            if (category == null) return false;
            return switch (this) {
                case CRAFTING, PLAYER -> category.equals("minecraft:crafting_building_blocks")
                        || category.equals("minecraft:crafting_redstone") || category.equals("minecraft:crafting_equipment")
                        || category.equals("minecraft:crafting_misc");
                case FURNACE -> category.equals("minecraft:furnace_food") || category.equals("minecraft:furnace_blocks")
                        || category.equals("minecraft:furnace_misc");
                case BLAST_FURNACE -> category.equals("minecraft:blast_furnace_blocks") || category.equals("minecraft:blast_furnace_misc");
                case SMOKER -> category.equals("minecraft:smoker_food");
                default -> false;
            };
        }

        /**
         * Crafting and player menus share book 0; each furnace kind has its own, and -1 means
         * none.
         */
        int bookType() {
            return switch (this) {
                case CRAFTING, PLAYER -> 0;
                case FURNACE -> 1;
                case BLAST_FURNACE -> 2;
                case SMOKER -> 3;
                default -> -1;
            };
        }

        /**
         * Ids are declaration positions, so reordering the constants changes which kind an id
         * selects; PLAYER and MOUNT come last and are rejected.
         */
        public static Kind fromId(int id) {
            if (id < 0 || id >= Kind.PLAYER.ordinal()) throw new IllegalArgumentException("invalid menu type: " + id);
            return values()[id];
        }
    }
}
