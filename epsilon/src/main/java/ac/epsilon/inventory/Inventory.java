/*
 * Models one client's inventory and screens and checks the client's actions against them. The
 * state covers 43 player item slots, the selected hotbar slot, the personal and opened menus,
 * editors, item use, entities with menus, and pending click data. Server updates go through
 * received and client actions through acted. Both run the change on fresh copies via calculate,
 * which replays it once for each combination of choices the code cannot settle, such as whether a
 * variable item name matches, and returns one Result per outcome. Equality covers the state fields
 * plus the pattern of shared Item objects.
 */
package ac.epsilon.inventory;

import ac.epsilon.session.Client;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * Lombok builds equals and hashCode from every non-static field not marked Exclude, plus the
 * sharing() method marked Include. So two inventories are equal only if their values and their
 * pattern of shared Item objects both agree.
 */
@EqualsAndHashCode
public final class Inventory implements Cloneable {
    /**
     * Player slots by index: 0 to 35 are the main inventory, with 0 to 8 the hotbar. Then come 36
     * boots, 37 leggings, 38 chest plate, 39 helmet, 40 offhand, 41 body and 42 saddle, as mapped
     * in equipmentIndex.
     */
    private final Item[] items;

    /**
     * selected is the hotbar slot the state holds. reportedSelected is the slot last accounted for
     * by a Select action or ensureCarriedSlot, so the two differ while a selection still has to be
     * reported.
     */
    private int selected, reportedSelected;
    private Menu personal, opened;
    private boolean loadingScreen, containerScreen;
    /**
     * Keys recorded by acceptScreenKeys for the current screen. -1 means none are recorded yet,
     * and containerScreen resets it on every open or close.
     */
    private int debugModifierKeys = -1;
    private boolean survivalScreen = true;
    private boolean inventoryScreen, returnable;
    private boolean closedForDeath;
    private boolean closedMenuAtRespawn;
    /**
     * Menu id whose CloseMenu must follow an accepted SetBeacon action, or -1 when none is
     * pending.
     */
    private int beaconClose;
    private InteractionHand bookEditor;
    /**
     * Immutable sets that are replaced as a whole on each change, which is why copies can share
     * them.
     */
    private Set<EditTarget> editTargets = Set.of(), owedEditors = Set.of();
    private boolean editorsThisTick;
    private SignEditor signEditor;
    private int signRemovals;
    private SignEditor replacedSign;
    private boolean signRemoved;
    private ItemUse use;
    /**
     * Entities that have a menu, by entity id. A mount's opened menu points to the same Mount
     * object, and both the copy constructor and openedMount rely on that identity.
     */
    private final Map<Integer, Mount> mounts = new HashMap<>();
    /**
     * Names from prepareClick waiting to be matched by sentName or reportedName, oldest first.
     */
    private final List<String> clickNames = new ArrayList<>();
    /**
     * Rename and CloseMenu actions expected back from the client, matched in order by
     * receivedReply. While this is non-empty, acted treats actions as not ready.
     */
    private final List<Action> replies = new ArrayList<>();
    /**
     * Crafter slot toggle that was just accepted; the next click must target that slot, see click.
     */
    private SlotState slotChange;
    /**
     * Drag state between QUICK_CRAFT clicks, null when no drag is in progress.
     */
    private QuickCraft quickCraft;
    private boolean infiniteMaterials, creative;
    int experienceLevel;
    /**
     * Rises by 20 per creative drop and falls by 1 per tick; drops are refused once it reaches
     * 1280.
     */
    private int dropSpam;
    private Tags tags;
    private Recipes recipes;
    private RecipeBook recipeBook = new RecipeBook();
    /**
     * Set only while calculate runs an operation on a copy, and cleared afterwards, so it is left
     * out of equality.
     */
    @EqualsAndHashCode.Exclude
    private Choices choices;
    /**
     * Counts non-empty dropped items during one calculate run. The count is handed to the Result
     * and then reset, and it is kept out of equality.
     */
    @EqualsAndHashCode.Exclude
    private int droppedSwings;

    /**
     * Starts with every slot empty, no opened menu, and no tags or recipes. beaconClose -1 means
     * no beacon close is pending.
     */
    public Inventory() {
        tags = Tags.EMPTY;
        recipes = Recipes.EMPTY;
        personal = new Menu(0, Menu.Kind.PLAYER);
        beaconClose = -1;
        use = new ItemUse();
        items = new Item[43];
        Arrays.fill(items, Item.EMPTY);
    }

    /**
     * Copies through the given Copies: items, menus, item use, mounts and the recipe book get
     * their own copies. Immutable values such as the edit target sets, tags, recipes, slotChange
     * and quickCraft are shared. Passing one Copies lets calculate keep it in the Result beside
     * the copy.
     */
    private Inventory(Inventory source, Item.Copies copies) {
        items = new Item[source.items.length];
        for (int slot = 0; slot < items.length; slot++)
            items[slot] = copies.copy(source.items[slot]);
        selected = source.selected;
        reportedSelected = source.reportedSelected;
        personal = source.personal.copy(copies);
        opened = source.opened == null ? null : source.opened.copy(copies);
        loadingScreen = source.loadingScreen;
        containerScreen = source.containerScreen;
        debugModifierKeys = source.debugModifierKeys;
        survivalScreen = source.survivalScreen;
        inventoryScreen = source.inventoryScreen;
        returnable = source.returnable;
        closedForDeath = source.closedForDeath;
        closedMenuAtRespawn = source.closedMenuAtRespawn;
        beaconClose = source.beaconClose;
        bookEditor = source.bookEditor;
        editTargets = source.editTargets;
        owedEditors = source.owedEditors;
        editorsThisTick = source.editorsThisTick;
        signEditor = source.signEditor;
        signRemovals = source.signRemovals;
        replacedSign = source.replacedSign;
        signRemoved = source.signRemoved;
        use = source.use.copy(copies);

        source.mounts.forEach((id, mount) -> {
            var owned = mount.copy(copies);
            mounts.put(id, owned);
            // The copied opened menu must point to the copied Mount, not the source's. Otherwise
            // openedMount and the mount slot handling on the copy would not find it in mounts.
            if (source.opened != null && source.opened.mount == mount)
                opened.mount = owned;
        });

        infiniteMaterials = source.infiniteMaterials;
        creative = source.creative;
        experienceLevel = source.experienceLevel;
        dropSpam = source.dropSpam;
        tags = source.tags;
        recipes = source.recipes;
        recipeBook = source.recipeBook.copy();
        clickNames.addAll(source.clickNames);
        replies.addAll(source.replies);
        slotChange = source.slotChange;
        quickCraft = source.quickCraft;
    }

    public Inventory copy() {
        return copy(new Item.Copies());
    }

    public Inventory copy(Item.Copies copies) {
        return new Inventory(this, copies);
    }

    /**
     * Object.clone copies fields only. The result therefore shares the item array, menus, mounts,
     * lists and item use with this inventory, and changing one changes the other.
     */
    public Inventory comparison() {
        try {
            return (Inventory) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public int selected() {
        return selected;
    }

    /**
     * True once the selected slot has been reported, through a Select action or ensureCarriedSlot.
     */
    public boolean selectionReported() {
        return selected == reportedSelected;
    }

    public int reportedSelected() {
        return reportedSelected;
    }

    public boolean hotbarAvailable() {
        return !containerScreen && !loadingScreen;
    }

    public boolean containerScreen() {
        return containerScreen;
    }

    /**
     * Certainly held keys must match the keys first seen while the debug modifier sets keys.
     */
    public boolean acceptScreenKeys(int keys, int uncertain, boolean debugModifierSetsKeys) {
        // Bits set in uncertain may or may not be held. Example: keys 0b101 with uncertain 0b001
        // give held 0b100. With recorded keys 0b110, masking leaves 0b110, which differs from
        // 0b100, so the keys are refused.
        int held = keys & ~uncertain;
        if (held == 0) return true;
        if (!debugModifierSetsKeys) return false;

        // The first call on a screen records keys only when none are uncertain. Until something is
        // recorded, every call with certainly held keys is accepted.
        if (debugModifierKeys < 0) {
            if (uncertain == 0) debugModifierKeys = keys;
            return true;
        }
        return (debugModifierKeys & ~uncertain) == held;
    }

    private void containerScreen(boolean open) {
        // Any open or close forgets the recorded debug modifier keys. Opening also clears the
        // inventory, death and returnable flags and tells the recipe book that the screen changed.
        containerScreen = open;
        debugModifierKeys = -1;
        if (open) {
            inventoryScreen = false;
            closedForDeath = false;
            returnable = false;
            recipeBook.screenChanged();
        }
    }

    public void portalRemovedScreen() {
        // Only a lectern screen is closed here; other container screens stay open.
        if (containerScreen && opened != null && opened.kind == Menu.Kind.LECTERN)
            containerScreen(false);
    }

    public void inventoryKeyMayOpen() {
        inventoryScreen = true;
    }

    public void bookEditorOpened(InteractionHand hand) {
        bookEditor = hand;
        editorsThisTick = true;
    }

    public void editorOpened(EditTarget target) {
        // Copy-on-write, so copies that share the old set are left unchanged.
        var targets = new HashSet<>(editTargets);
        targets.add(target);
        editTargets = Set.copyOf(targets);
        editorsThisTick = true;
    }

    /**
     * Runs when keybinds are sent. Editors not opened during this tick are forgotten, and the sign
     * editor, its removal count and the replaced sign are dropped every time.
     */
    public void keybindSend() {
        if (!editorsThisTick) {
            bookEditor = null;
            editTargets = Set.of();
        }
        signEditor = null;
        signRemovals = 0;
        replacedSign = null;
    }

    /**
     * Accepts an update for the sign whose screen was just replaced, or for the open sign editor,
     * which is forgotten once signRemovals reaches zero. Returns null on success, otherwise a
     * message. Example: after SignEditorOpened signRemovals is 1, and a HELD cover raises it to 2,
     * so two updates for that editor are accepted.
     */
    public String signUpdate(SignEditor editor) {
        if (editor.equals(replacedSign)) {
            replacedSign = null;
        } else if (editor.equals(signEditor)) {
            signRemovals--;
            if (signRemovals == 0) signEditor = null;
        } else {
            return "sign update without its editor";
        }
        signRemoved = true;
        return null;
    }

    public boolean signRemovedSinceKeybinds() {
        return signRemoved;
    }

    public boolean editing(EditTarget target) {
        return editTargets.contains(target);
    }

    public void editorOwed(EditTarget target) {
        var targets = new HashSet<>(owedEditors);
        targets.add(target);
        owedEditors = Set.copyOf(targets);
    }

    public boolean owedEditorsOpened() {
        // True when every editor owed this tick has been opened, and also true when none is owed.
        return editTargets.containsAll(owedEditors);
    }

    /**
     * Ends a tick's keybind processing and clears the per-tick editor and sign flags.
     */
    public void keybindsEnded() {
        editorsThisTick = false;
        owedEditors = Set.of();
        replacedSign = null;
        signRemoved = false;
    }

    /**
     * A new screen drops the open editors. The open sign editor moves to replacedSign, so
     * signUpdate still accepts one late update for it.
     */
    private void screenReplaced() {
        bookEditor = null;
        editTargets = Set.of();
        replacedSign = signEditor;
        signEditor = null;
        signRemovals = 0;
    }

    public boolean loadingScreen() {
        return loadingScreen;
    }

    public void startLoading() {
        loadingScreen = true;
    }

    /**
     * Per-tick screen upkeep. The loading screen ends once the level is ready, and the survival
     * screen follows infiniteMaterials. If the player is not alive, an open menu is marked closed
     * for death unless it is a lectern or the screen is returnable.
     */
    public void tickScreen(boolean levelReady, boolean alive) {
        if (loadingScreen && levelReady) loadingScreen = false;
        survivalScreen = !infiniteMaterials;
        recipeBook.screenTicked();
        if (!alive && opened != null && opened.kind != Menu.Kind.LECTERN && !returnable)
            closedForDeath = true;
        // The beacon screen ticks only while the player is alive and a container screen is open.
        if (alive && containerScreen && opened.beacon != null)
            opened.beacon.screenTick(opened.data);
    }

    /**
     * While loading, only Select is available. Drop and SwapOffhand additionally need that no
     * container screen is open.
     */
    public boolean actionAvailable(Action action) {
        return !(loadingScreen && !(action instanceof Select))
                && (!(action instanceof Drop || action instanceof SwapOffhand) || hotbarAvailable());
    }

    /**
     * Returns whether the selection was already reported before this call, then marks it as
     * reported.
     */
    public boolean ensureCarriedSlot() {
        var alreadySent = selectionReported();
        reportedSelected = selected;
        return alreadySent;
    }

    public void entityAdded(int id, EntityType type) {
        // Entity ids can be reused without a remove packet.
        var old = mounts.remove(id);
        if (old != null) old.removed();
        // Only entity types that have a menu are tracked.
        if (Mount.hasMenu(type)) mounts.put(id, new Mount(type));
    }

    public Item item(int slot) {
        return items[slot];
    }

    public boolean wearsLeatherBoots() {
        return items[36].type() == ItemTypes.LEATHER_BOOTS;
    }

    public Item mainHand() {
        return items[selected];
    }

    public Item offhand() {
        return items[40];
    }

    public float useSpeedMultiplier() {
        return use.speedMultiplier();
    }

    public boolean usePreventsSprinting() {
        return use.preventsSprinting();
    }

    public boolean ticksUsedItem() {
        // Passes this inventory to ItemUse so it can check the current items.
        return use.continues(this);
    }

    public boolean usingItem() {
        return use.using();
    }

    public InteractionHand usedHand() {
        return use.hand();
    }

    public Item usedItem() {
        return use.item();
    }

    public int useRemaining() {
        return use.remaining();
    }

    public void usingItem(Item item, InteractionHand hand, int remaining) {
        use.set(item, hand, remaining);
    }

    public void stopUsingItem() {
        use.release();
    }

    public boolean onCooldown(Item item) {
        return use.onCooldown(item);
    }

    public void cooldown(String group, int ticks) {
        use.cooldown(group, ticks);
    }

    public Menu menu() {
        // The opened menu if there is one, otherwise the personal menu; most checks and clicks go
        // through here.
        return opened == null ? personal : opened;
    }

    /**
     * Finds the entity id by identity, because the map is keyed by id. Returns -1 when no mount
     * menu is open.
     */
    public int openedMount() {
        if (opened == null || opened.mount == null) return -1;
        for (var entry : mounts.entrySet())
            if (entry.getValue() == opened.mount) return entry.getKey();
        return -1;
    }

    public Menu personal() {
        return personal;
    }

    /**
     * True while click names, a crafter slot toggle, a quick-craft drag or a beacon close still
     * wait for a following action.
     */
    public boolean awaitsAction() {
        return !clickNames.isEmpty() || slotChange != null || quickCraft != null
                || beaconClose >= 0;
    }

    public boolean continuesPending(Action action) {
        // With a beacon close pending, only closing that menu continues it; otherwise only clicks
        // and renames continue.
        if (beaconClose >= 0) {
            return action instanceof CloseMenu close && close.menu() == beaconClose;
        }
        return action instanceof Click || action instanceof Rename;
    }

    public boolean awaitsReply() {
        return !replies.isEmpty();
    }

    public boolean closedMenuAtRespawn() {
        return closedMenuAtRespawn;
    }

    /**
     * Checks each equipment slot for an item with a glider component that is equippable in that
     * same slot and would not break on its next damage. Example: a glider held in the main hand is
     * skipped unless its equippable slot is MAIN_HAND.
     */
    public boolean hasGlider() {
        for (var slot : EquipmentSlot.values()) {
            var item = items[equipmentIndex(slot)];
            if (item.has(ComponentTypes.GLIDER)
                    && item.equippableSlot().orElse(null) == slot && !item.nextDamageWillBreak())
                return true;
        }
        return false;
    }

    private int equipmentIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAIN_HAND -> selected;
            case OFF_HAND -> 40;
            case BOOTS -> 36;
            case LEGGINGS -> 37;
            case CHEST_PLATE -> 38;
            case HELMET -> 39;
            case BODY -> 41;
            case SADDLE -> 42;
        };
    }

    /**
     * Returns a copy that expects a click carrying this name; this inventory is left as it is.
     */
    public Inventory beforeClick(String name) {
        var copy = copy();
        copy.prepareClick(name);
        return copy;
    }

    public void prepareClick(String name) {
        clickNames.add(name);
    }

    public boolean receivedReply(Action reply) {
        // Replies are matched strictly in order: only the oldest pending reply can be consumed.
        if (!replies.isEmpty() && replies.getFirst().equals(reply)) {
            replies.removeFirst();
            return true;
        }
        return false;
    }

    /**
     * Returns the oldest pending name if the item's name accepts it, otherwise null. Through
     * itemNameEquals this may branch on a choice.
     */
    String reportedName(Item input) {
        if (clickNames.isEmpty()) return null;
        var reported = clickNames.getFirst();
        return itemNameEquals(input, reported) ? reported : null;
    }

    /**
     * A sent name consumes the oldest pending click name only when no reply is queued and the two
     * are equal. Otherwise a Rename is queued as a reply the client must send back.
     */
    void sentName(String name) {
        if (replies.isEmpty() && !clickNames.isEmpty() && clickNames.getFirst().equals(name))
            clickNames.removeFirst();
        else replies.add(new Rename(name));
    }

    /**
     * Drops every pending expectation: click names, replies, the slot toggle, the drag and the
     * beacon close.
     */
    public void discardPendingActions() {
        clearClickPrefix();
        quickCraft = null;
        beaconClose = -1;
    }

    private void clearClickPrefix() {
        clickNames.clear();
        replies.clear();
        slotChange = null;
    }

    public boolean infiniteMaterials() {
        return infiniteMaterials;
    }

    boolean creative() {
        return creative;
    }

    boolean canDropItems() {
        // Example: 64 creative drops within one tick raise dropSpam to 1280, so further drops are
        // refused until ticks lower it.
        return dropSpam < 1280;
    }

    /**
     * Lowers drop spam by one per tick, never below zero, then advances item use, which may call
     * useItem.
     */
    public void tick(Runnable useItem) {
        if (dropSpam > 0) dropSpam--;
        use.tick(this, useItem);
    }

    public List<Inventory> updated(Update update) {
        // Returns only the inventories, without the match flags.
        return received(update).stream().map(Result::inventory).toList();
    }

    /**
     * Updates always count as matching. Several results come back when applying the update meets
     * client choices.
     */
    public List<Result> received(Update update) {
        return calculate(inventory -> {
            inventory.apply(update);
            return true;
        });
    }

    /**
     * An action is ready when no reply is awaited and either nothing is pending or the action
     * continues what is pending. When not ready, the pending expectations are dropped and the
     * action still applies, but the result does not match. Every click clears click names, replies
     * and the slot toggle afterwards.
     */
    public List<Result> acted(Action action, Client client) {
        return calculate(inventory -> {
            boolean ready = !inventory.awaitsReply()
                    && (!inventory.awaitsAction() || inventory.continuesPending(action));
            if (!ready) inventory.discardPendingActions();
            var matches = inventory.apply(action, client);
            if (action instanceof Click) inventory.clearClickPrefix();
            return ready && matches;
        });
    }

    /**
     * The operation makes no choices, so this returns a single unchanged copy marked as not
     * matching.
     */
    public List<Result> rejectedAction() {
        return calculate(inventory -> false);
    }

    /**
     * Runs the operation on a fresh copy for each choice path, depth first. When a run needs a
     * choice beyond the end of its path, ClientChoice aborts it and one longer path is queued per
     * possible value. Example: one name comparison queues [0] and [1], and [1] runs first because
     * removeLast takes the newest.
     */
    private List<Result> calculate(Function<Inventory, Boolean> operation) {
        var pending = new ArrayDeque<List<Integer>>();
        pending.add(List.of());
        var results = new ArrayList<Result>();

        while (!pending.isEmpty()) {
            var path = pending.removeLast();
            var copies = new Item.Copies();
            var inventory = copy(copies);
            inventory.choices = new Choices(path);
            try {
                var matches = operation.apply(inventory);
                // Cleared before the Result is built, so the stored inventory keeps no choice
                // state.
                inventory.choices = null;
                results.add(new Result(inventory, matches, copies, inventory.droppedSwings));
                inventory.droppedSwings = 0;
            } catch (ClientChoice choice) {
                // The aborted copy is thrown away; only the extended paths are kept.
                for (int value = 0; value < choice.count; value++) {
                    var extended = new ArrayList<>(path);
                    extended.add(value);
                    pending.add(extended);
                }
            }
        }
        return List.copyOf(results);
    }

    <T> T choose(Object fact, List<T> values) {
        // A single value needs no choice. Otherwise the index comes from the current path, keyed
        // by fact, so asking about the same fact again returns the same index.
        return values.size() == 1 ? values.getFirst() : values.get(choices.pick(fact, values.size()));
    }

    boolean itemNameEquals(Item item, String name) {
        // The whole name must match the item's pattern, with dot also matching line breaks. For
        // items whose name can vary, a pattern match is then branched on, giving one path where
        // the names count as equal and one where they do not.
        if (!Pattern.compile(item.namePattern(), Pattern.DOTALL)
                .matcher(name)
                .matches())
            return false;
        if (!item.hasVariableName()) return true;
        return choices.name(new NameComparison(item.nameKey(), name));
    }

    /**
     * Creative mode sets both infiniteMaterials and creative; any other mode clears both.
     */
    public void gameMode(GameMode mode) {
        infiniteMaterials(mode == GameMode.CREATIVE);
        creative = mode == GameMode.CREATIVE;
    }

    public void mayBuild(boolean value) {
        if (opened != null && opened.lectern != null) opened.lectern.mayBuild(value);
    }

    /**
     * The personal cursor item is forgotten whenever infinite materials were on or are being
     * turned on. Turning them off restores the survival screen at once.
     */
    public void infiniteMaterials(boolean value) {
        if (infiniteMaterials || value) personal.carried = Optional.empty();
        infiniteMaterials = value;
        if (!value) survivalScreen = true;
    }

    /**
     * Applies one server update in place, then lets an open mount menu refresh its mount slots.
     */
    private void apply(Update update) {
        switch (update) {
            case Cooldown cooldown -> use.cooldown(cooldown.group(), cooldown.ticks());
            case MountData data -> {
                // Data for untracked entities is ignored.
                var mount = mounts.get(data.entity());
                if (mount != null) mount.metadata(data.data());
            }
            case MountEquipment equipment -> {
                var mount = mounts.get(equipment.entity());
                if (mount != null) mount.equipment(equipment.items());
            }
            case MountsRemoved removed -> removed.entities().forEach(id -> {
                var mount = mounts.remove(id);
                if (mount != null) mount.removed();
            });
            case MountOpen open -> {
                // A mount menu opens only for a tracked mount; an unknown entity leaves the
                // screens as they are.
                var mount = mounts.get(open.entity());
                if (mount != null) {
                    this.opened = new Menu(open.menu(), mount, open.columns());
                    loadingScreen = false;
                    containerScreen(true);
                    screenReplaced();
                }
            }
            case Slot slot -> {
                // Slot and Contents only touch the personal menu (id 0) or the opened menu with
                // the same id; other ids are ignored.
                var target = target(slot.menu());
                if (target != null) {
                    target.set(this, slot.slot(), slot.item().copy());
                    target.stateId = slot.stateId();
                    // A lectern follows changes to its book in menu slot 0.
                    if (target.lectern != null) target.lectern.bookChanged(target.items[0]);
                }
            }
            case Contents contents -> {
                var target = target(contents.menu());
                if (target != null) {
                    for (int slot = 0; slot < contents.items().size(); slot++)
                        target.set(
                                this,
                                slot,
                                contents.items().get(slot).copy());
                    // A Contents update also makes the cursor item known.
                    target.carried = Optional.of(contents.carried().copy());
                    target.stateId = contents.stateId();
                    if (target.lectern != null) target.lectern.bookChanged(target.items[0]);
                }
            }
            case PlayerSlot slot -> set(slot.slot(), slot.item().copy());
            // In the personal menu with infinite materials, the cursor is kept empty.
            case Cursor cursor ->
                menu().carried = opened == null && infiniteMaterials
                        ? Optional.empty()
                        : Optional.of(cursor.item().copy());
            case Open open -> {
                this.opened = new Menu(open.menu(), open.kind(), open.slots());
                loadingScreen = false;
                containerScreen(true);
                screenReplaced();
                // The new menu takes the recipe inputs known at the moment it opens.
                this.opened.recipeInputs = recipes.inputs;
            }
            case Close ignored -> {
                close();
                screenReplaced();
            }
            case ScreenCovered covered -> {
                // A HELD cover notifies an open lectern, and any cover ends the container screen.
                // A REPLACED cover drops the screen's editors. Otherwise the old screen can
                // return, and an open sign editor owes one more update.
                if (covered.cover() == Cover.HELD
                        && opened != null
                        && opened.lectern != null) opened.lectern.screenHeld();
                containerScreen(false);
                if (covered.cover() == Cover.REPLACED) {
                    screenReplaced();
                } else {
                    returnable = true;
                    if (signEditor != null) signRemovals++;
                }
            }
            case SignEditorOpened opened -> {
                containerScreen(false);
                screenReplaced();
                signEditor = opened.editor();
                signRemovals = 1;
            }
            case BookOpened book -> {
                // Nothing changes unless the item in that hand has written or writable book
                // content.
                var held = items[book.hand() == InteractionHand.MAIN_HAND ? selected : 40];
                if (!held.has(ComponentTypes.WRITTEN_BOOK_CONTENT)
                        && !held.has(ComponentTypes.WRITABLE_BOOK_CONTENT)) break;
                containerScreen(false);
                screenReplaced();
            }
            case Selected selection -> select(selection.slot());
            case Equipment equipment -> equipment.items()
                    .forEach((equipmentSlot, item) ->
                            set(equipmentIndex(equipmentSlot), item.copy()));
            case Property property -> {
                var menu = menu();
                if (menu.id == property.menu()) {
                    // A missing property counts as 0, so a first value of 0 is not treated as a
                    // change.
                    boolean changed = menu.data.getOrDefault(property.id(), 0) != property.value();
                    menu.data.put(property.id(), property.value());
                    if (changed && menu.beacon != null) menu.beacon.dataChanged(menu.data);
                    if (changed && menu.lectern != null && property.id() == 0)
                        menu.lectern.pageChanged(property.value());
                }
            }
            case Tags updateTags -> {
                // Registries in the update replace existing ones whole; registries it does not
                // name are kept.
                Map<String, Map<String, List<String>>> updated = new HashMap<>(tags.entries);
                updated.putAll(updateTags.entries);
                tags = new Tags(updated);
            }
            case Recipes updateRecipes -> recipes = updateRecipes;
            case RecipeBookAdd add -> recipeBook.add(add);
            case RecipeBookRemove remove -> recipeBook.remove(remove);
            case BookSettings settings -> recipeBook.settingsReceived(settings.flags());
            case Offers offers -> {
                if (menu().id == offers.menu() && menu().trades != null)
                    menu().trades.offers(offers.offers(), offers.xp());
            }
            case Experience experience -> experienceLevel = experience.level();
            case Respawn respawn -> {
                // If a menu was open at respawn, a CloseMenu for it is expected back as a reply.
                closedMenuAtRespawn = opened != null;
                if (closedMenuAtRespawn) replies.add(new CloseMenu(opened.id));
                screenReplaced();
                containerScreen(false);
                Arrays.fill(items, Item.EMPTY);
                selected = 0;
                dropSpam = 0;
                use = new ItemUse();
                experienceLevel = 0;
                personal = new Menu(0, Menu.Kind.PLAYER);
                opened = null;
                // Mounts are kept unless the dimension changed.
                if (respawn.dimensionChanged()) mounts.clear();
                gameMode(respawn.mode());
            }
        }
        if (opened != null) opened.showMountSlots(this);
    }

    public record Cooldown(String group, int ticks) implements Update {}

    public record RecipeBookAdd(
            Map<Integer, String> entries,
            Map<Integer, Display> displays,
            Set<Integer> highlights,
            boolean replace) implements Update {
        /**
         * Copies the collections so the record cannot change after construction. Map.copyOf and
         * Set.copyOf reject null keys and values.
         */
        public RecipeBookAdd {
            entries = Map.copyOf(entries);
            displays = Map.copyOf(displays);
            highlights = Set.copyOf(highlights);
        }
    }

    public record Display(Shape shape, int width, int height) {
        public enum Shape { SHAPED, SHAPELESS, FURNACE, OTHER }

        boolean fits(Menu.Kind kind) {
            // The player menu has a 2 by 2 grid and crafting menus 3 by 3. Shaped recipes must fit
            // in both directions, while shapeless ones compare width with the number of cells.
            // Example: a shapeless width of 5 fits crafting (5 <= 9) but not the player grid (5 >
            // 4).
            int grid = kind == Menu.Kind.PLAYER ? 2 : 3;
            return switch (kind) {
                case PLAYER, CRAFTING -> shape == Shape.SHAPED
                        ? width <= grid && height <= grid
                        : shape == Shape.SHAPELESS && width <= grid * grid;
                case FURNACE, BLAST_FURNACE, SMOKER -> shape == Shape.FURNACE;
                default -> false;
            };
        }
    }
    public record RecipeBookRemove(List<Integer> ids) implements Update {
        public RecipeBookRemove {
            ids = List.copyOf(ids);
        }
    }
    public record BookSettings(int flags) implements Update {}
    public record MountData(int entity, List<EntityData<?>> data) implements Update {
        public MountData {
            data = List.copyOf(data);
        }
    }
    public record MountEquipment(int entity, Map<EquipmentSlot, Item> items) implements Update {
        public MountEquipment {
            items = Map.copyOf(items);
        }
    }
    public record MountsRemoved(List<Integer> entities) implements Update {
        public MountsRemoved {
            entities = List.copyOf(entities);
        }
    }
    public record MountOpen(int menu, int entity, int columns) implements Update {}
    public record Slot(int menu, int stateId, int slot, Item item) implements Update {}
    public record Contents(int menu, int stateId, List<Item> items, Item carried)
            implements Update {
        public Contents {
            items = List.copyOf(items);
        }
    }
    public record PlayerSlot(int slot, Item item) implements Update {}
    public record Cursor(Item item) implements Update {}
    public record Open(int menu, Menu.Kind kind, int slots) implements Update {}
    public record Close() implements Update {}
    public enum Cover { REPLACED, HELD }
    public record ScreenCovered(Cover cover) implements Update {}
    public record BookOpened(InteractionHand hand) implements Update {}
    public record SignEditor(int x, int y, int z, boolean front) {}
    public record SignEditorOpened(SignEditor editor) implements Update {}
    public record Selected(int slot) implements Update {}
    public record Respawn(GameMode mode, boolean dimensionChanged) implements Update {}
    public record Equipment(Map<EquipmentSlot, Item> items) implements Update {
        public Equipment {
            items = Map.copyOf(items);
        }
    }
    public record Property(int menu, int id, int value) implements Update {}
    public sealed interface Update {}
    /**
     * Lazy caching computes the hash code once and then reuses it.
     */
    @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
    public static final class Recipes implements Update {
        private static final Recipes EMPTY = new Recipes(Map.of(), List.of());
        private final RecipeInputs inputs;
        private final List<MappedEntitySet<ItemType>> stonecutter;

        public Recipes(Map<String, ? extends Collection<ItemType>> inputs, List<MappedEntitySet<ItemType>> stonecutter) {
            this.inputs = new RecipeInputs(inputs);
            // Each stonecutter input is rebuilt with a copied entity list, keeping its tag key; a
            // null entity list stays null.
            this.stonecutter = stonecutter.stream()
                    .map(input -> new MappedEntitySet<>(
                            input.getTagKey(),
                            input.getEntities() == null ? null : List.copyOf(input.getEntities())))
                    .toList();
        }
    }
    @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
    static final class RecipeInputs {
        static final RecipeInputs EMPTY = new RecipeInputs(Map.of());
        private final Map<String, Set<ResourceLocation>> entries;

        /**
         * Keeps only each item type's name, so membership checks compare resource locations.
         */
        private RecipeInputs(Map<String, ? extends Collection<ItemType>> entries) {
            var inputs = new HashMap<String, Set<ResourceLocation>>();
            entries.forEach((name, items) -> inputs.put(name, items.stream()
                    .map(MappedEntity::getName)
                    .collect(Collectors.toUnmodifiableSet())));
            this.entries = Map.copyOf(inputs);
        }

        boolean contains(String recipe, ItemType item) {
            // Recipe names arrive without a namespace: a name r is looked up under "minecraft:"
            // followed by r.
            return entries.getOrDefault("minecraft:" + recipe, Set.of()).contains(item.getName());
        }
    }
    @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
    public static final class Tags implements Update {
        private static final Tags EMPTY = new Tags(Map.of());
        private final Map<String, Map<String, List<String>>> entries;

        /**
         * Deep copy into immutable maps and lists, one registry at a time.
         */
        public Tags(Map<String, Map<String, List<String>>> entries) {
            Map<String, Map<String, List<String>>> registries = new HashMap<>();
            entries.forEach((registry, tags) -> {
                Map<String, List<String>> values = new HashMap<>();
                tags.forEach((name, items) -> values.put(name, List.copyOf(items)));
                registries.put(registry, Map.copyOf(values));
            });
            this.entries = Map.copyOf(registries);
        }
    }
    public record Offers(int menu, List<Trades.Offer> offers, int xp) implements Update {
        public Offers {
            offers = List.copyOf(offers);
        }
    }
    public record Experience(int level) implements Update {}

    public sealed interface Action {}
    public record SetBeacon(int primary, int secondary) implements Action {}
    public record Select(int slot) implements Action {}
    public record Drop(boolean all) implements Action {}
    public record SwapOffhand() implements Action {}
    public record PlaceRecipe(int menu, int recipe, boolean all) implements Action {}
    public record Creative(int slot, Item item) implements Action {}
    public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
    /**
     * slots maps the menu slots the client reports as changed to the reported items; click
     * compares them with the slots that actually changed.
     */
    public record Click(int menu, int stateId, int slot, int button, ClickType type, Map<Integer, Item.Report> slots, Item.Report carried) implements Action {
        public Click {
            slots = Map.copyOf(slots);
        }
    }
    public record CloseMenu(int menu) implements Action {}
    public record Button(int menu, int button) implements Action {}
    public record Rename(String name) implements Action {}
    public record BundleSelection(int slot, int selected) implements Action {}
    public record TradeSelection(int offer) implements Action {}
    public record SlotState(int menu, int slot, boolean enabled) implements Action {}
    public record SeenRecipe(int recipe) implements Action {}
    public record RecipeBookState(int type, boolean open, boolean filtering) implements Action {}
    public enum Editor { COMMAND_BLOCK, STRUCTURE_BLOCK, JIGSAW, TEST_BLOCK, TEST_INSTANCE_BLOCK }
    public sealed interface EditTarget {}
    public record BlockTarget(Editor editor, int x, int y, int z) implements EditTarget {}
    public record MinecartTarget(int entity) implements EditTarget {}
    public record EditBook(int slot, List<String> pages, String title) implements Action {
        public EditBook {
            pages = List.copyOf(pages);
        }
    }

    /**
     * matches says whether the operation fitted this branch, copies is the Copies used to make
     * this copy, and swings is the count of non-empty drops.
     */
    public record Result(Inventory inventory, boolean matches, Item.Copies copies, int swings) {}

    /**
     * Walks the player slots, the personal and opened menus, mount saddles and armor by entity id,
     * and the used item, testing each pair with same. A mount missing on the other side fails.
     */
    private boolean sameReferences(Inventory other, BiPredicate<Item, Item> same) {
        if (!sameReferences(items, other.items, same)) return false;
        if (!sameReferences(personal, other.personal, same)) return false;
        if (!sameReferences(opened, other.opened, same)) return false;
        if (mounts.size() != other.mounts.size()) return false;
        for (var entry : mounts.entrySet()) {
            var left = entry.getValue();
            var right = other.mounts.get(entry.getKey());
            if (right == null || !same.test(left.saddle, right.saddle)
                    || !same.test(left.armor, right.armor)) return false;
        }
        return same.test(use.item(), other.use.item());
    }

    private static boolean sameReferences(Menu left, Menu right, BiPredicate<Item, Item> same) {
        // Two null menus compare equal, and one null fails. Carried items must be both present or
        // both absent.
        if (left == null || right == null) return left == right;
        if (!sameReferences(left.items, right.items, same)) return false;
        if (left.carried.isPresent() != right.carried.isPresent()) return false;
        if (left.carried.isPresent() && !same.test(left.carried.orElseThrow(), right.carried.orElseThrow()))
            return false;
        if (left.mount == null || right.mount == null) return left.mount == right.mount;
        return same.test(left.mount.saddle, right.mount.saddle)
                && same.test(left.mount.armor, right.mount.armor);
    }

    private static boolean sameReferences(Item[] left, Item[] right, BiPredicate<Item, Item> same) {
        if (left.length != right.length) return false;
        for (int i = 0; i < left.length; i++)
            if (!same.test(left[i], right[i])) return false;
        return true;
    }

    /**
     * Numbers each distinct Item object by its first appearance in references order. Example: if
     * slots 0 and 5 hold one object and all others differ, the ids read 0,1,2,3,4,0, so
     * inventories with the same sharing hash alike.
     */
    private List<Integer> referenceIds() {
        var ids = new IdentityHashMap<Item, Integer>();
        var sharing = new ArrayList<Integer>();
        for (var item : references()) sharing.add(ids.computeIfAbsent(item, ignored -> ids.size()));
        return sharing;
    }

    /**
     * Position of this exact object in references order: its slot index for player slots, later
     * positions for menus, mounts and the used item, or -1. The full list is built only when the
     * object is not in a player slot.
     */
    public int reference(Item item) {
        for (int i = 0; i < items.length; i++)
            if (items[i] == item) return i;

        var references = references();
        for (int i = items.length; i < references.size(); i++)
            if (references.get(i) == item) return i;
        return -1;
    }

    /**
     * The order must stay fixed for referenceIds and reference. Mounts are added sorted by entity
     * id, so the result does not depend on map iteration.
     */
    private List<Item> references() {
        List<Item> references = new ArrayList<>(Arrays.asList(items));
        references.addAll(Arrays.asList(personal.items));
        personal.carried.ifPresent(references::add);
        if (opened != null) {
            references.addAll(Arrays.asList(opened.items));
            opened.carried.ifPresent(references::add);
            if (opened.mount != null) {
                references.add(opened.mount.saddle);
                references.add(opened.mount.armor);
            }
        }
        mounts.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    references.add(entry.getValue().saddle);
                    references.add(entry.getValue().armor);
                });
        references.add(use.item());
        return references;
    }

    private static boolean takesMenuInput(Action action) {
        // Actions that give input to an open menu; these are refused after a close for death.
        return action instanceof Click || action instanceof Button || action instanceof Rename
                || action instanceof TradeSelection || action instanceof SlotState
                || action instanceof PlaceRecipe || action instanceof BundleSelection
                || action instanceof SetBeacon;
    }

    public boolean matches(Action action) {
        // Checks an action against the state without changing it.
        return actionAvailable(action) && (!closedForDeath || !takesMenuInput(action))
                && switch (action) {
            // Clicks need a matching menu id and state id and a menu that is not a lectern. In the
            // personal menu they also need the survival screen.
            case Click click -> menu().kind != Menu.Kind.LECTERN && menu().id == click.menu()
                    && menu().stateId == click.stateId()
                    && (opened != null || survivalScreen);
            // Closing the personal menu needs the inventory key to have possibly opened it.
            case CloseMenu close -> menu().id == close.menu() && (opened != null || inventoryScreen);
            // Creative slots must lie within the personal menu. Slot -1 is a drop, which needs a
            // non-empty item and room in the drop budget.
            case Creative creative -> infiniteMaterials && !containerScreen
                    && (creative.slot() >= 0 && creative.slot() < personal.size()
                            || creative.slot() == -1 && !creative.item().empty() && canDropItems());
            // A Select must report the hotbar slot already selected, and only once.
            case Select selection -> selection.slot() >= 0 && selection.slot() < 9
                    && selected == selection.slot() && !selectionReported();
            case Button button -> menu().id == button.menu();
            case PlaceRecipe recipe -> menu().id == recipe.menu()
                    && (opened != null || survivalScreen)
                    && recipeBook.mayPlace(recipe.recipe(), menu().kind);
            case Rename rename -> menu().kind == Menu.Kind.ANVIL
                    && rename.name().length() <= Anvil.NAME_BOX_LENGTH;
            case TradeSelection ignored -> menu().kind == Menu.Kind.MERCHANT;
            case SlotState slot -> menu().kind == Menu.Kind.CRAFTER_3X3
                    && menu().id == slot.menu() && slot.slot() >= 0 && slot.slot() < 9;
            case RecipeBookState state -> recipeBook.mayReport(state, menu().kind);
            case SetBeacon ignored -> menu().beacon != null;
            // A book edit must target the slot of the hand that opened the editor. A title may
            // have at most 15 characters and no leading or trailing whitespace.
            case EditBook edit -> bookEditor != null
                    && edit.slot() == (bookEditor == InteractionHand.MAIN_HAND ? selected : 40)
                    // Without a title the book is saved, not signed.
                    && (edit.title() == null
                            ? edit.pages().isEmpty() || !edit.pages().getLast().isEmpty()
                            : edit.title().length() <= 15
                                    && edit.title().equals(edit.title().trim()));
            case SeenRecipe seen -> recipeBook.mayReportSeen(seen.recipe(), menu().kind);
            case BundleSelection selection -> !bundleSlots(selection).isEmpty();
            default -> true;
        };
    }

    /**
     * Applies a matched action. Most actions count as matching once matches passes. Clicks,
     * buttons, renames, trade selections, crafter toggles and beacon changes return their own
     * outcome.
     */
    private boolean apply(Action action, Client client) {
        if (!matches(action)) return false;

        switch (action) {
            case Select ignored -> reportedSelected = selected;
            case Drop drop -> drop(drop.all());
            case SwapOffhand ignored -> {}
            case PlaceRecipe recipe -> recipeBook.placed(recipe.recipe());
            case Creative creative -> creative(creative.slot(), creative.item());
            case CloseMenu ignored -> close();
            case Click click -> {
                return click(click, client);
            }
            case Button button -> {
                return menu().button(this, button.button());
            }
            case Rename rename -> {
                return !menu().items[0].empty() && menu().anvil.rename(this, menu(), rename.name());
            }
            case TradeSelection selection -> {
                return menu().trades.select(this, menu(), selection.offer());
            }
            case SlotState slot -> {
                // A crafter slot is disabled when its data value is 1. The toggle must change that
                // state on an empty slot, and disabling also needs a known empty cursor. The
                // accepted toggle then constrains the next click.
                boolean disabled = menu().data.getOrDefault(slot.slot(), 0) == 1;
                if (!menu().item(this, slot.slot()).empty() || slot.enabled() != disabled)
                    return false;
                if (!slot.enabled() && menu().carried.map(item -> !item.empty()).orElse(true))
                    return false;
                menu().data.put(slot.slot(), slot.enabled() ? 0 : 1);
                slotChange = slot;
            }
            case BundleSelection selection -> {
                // Several candidate slots make this a client choice. The value -1 selects nothing.
                int slot = choose(selection, bundleSlots(selection));
                if (slot >= 0)
                    Bundles.select(menu().item(this, slot), selection.selected());
            }
            case EditBook ignored -> bookEditor = null;
            case SetBeacon beacon -> {
                // The next action must close this beacon menu, see continuesPending.
                beaconClose = menu().id;
                return menu().beacon.sends(beacon.primary(), beacon.secondary(), client.beaconPrimaryClearsSecondary());
            }
            case RecipeBookState state -> recipeBook.reported(state);
            case SeenRecipe seen -> recipeBook.seen(seen.recipe());
        }
        return true;
    }

    public boolean togglesFilter(RecipeBookState state) {
        return recipeBook.togglesFilter(state);
    }

    /**
     * Menu slots that a bundle selection could refer to. In an opened menu, or without infinite
     * materials, the slot is taken as is. Otherwise slots 0 to 44 add -1 when a non-air item is
     * tagged as a bundle. Slots 45 to 53 check items[slot - 45] and give slot - 9, and slot 0 also
     * tries each personal slot from 5 up. Example: slot 47 checks items[2] and gives 38.
     */
    private List<Integer> bundleSlots(BundleSelection selection) {
        int slot = selection.slot();
        int selectedItem = selection.selected();
        var targets = new ArrayList<Integer>();
        if (opened != null || !infiniteMaterials) {
            if (slot >= 0 && slot < menu().size()
                    && Bundles.canSelect(this, menu().item(this, slot), selectedItem)) targets.add(slot);
            return targets;
        }
        if (slot >= 0 && slot < 45 && selectedItem >= -1 && selectedItem < Bundles.MAX_SHOWN_GRID_ITEMS
                && tag("item", "bundles").stream().anyMatch(name -> !name.equals("minecraft:air")))
            targets.add(-1);
        if (slot >= 45 && slot < 54 && Bundles.canSelect(this, items[slot - 45], selectedItem))
            targets.add(slot - 9);
        if (slot == 0) {
            for (int target = 5; target < personal.size(); target++)
                if (Bundles.canSelect(this, personal.item(this, target), selectedItem))
                    targets.add(target);
        }
        return targets;
    }

    /**
     * Applies a click to the current menu and checks it against the client's report. Each slot
     * whose item changed must be reported with a matching item, and no other slot may be listed.
     * Pending names must be absent, and the carried item must match.
     */
    private boolean click(Click click, Client client) {
        var menu = menu();
        // The cursor must be known. Negative slots such as -999 pass this size check.
        if (click.slot() >= menu.size() || menu.carried.isEmpty()) return false;
        if (!Clicks.sendable(this, menu, click.slot(), click.button(), click.type(), client)) return false;
        if (!quickCraftSent(click, menu)) return false;
        if (slotChange != null) {
            // After a crafter toggle, only a left or right pickup on that slot is allowed. If the
            // toggle enabled the slot, a swap with a non-empty hotbar or offhand item is allowed
            // too.
            if (click.slot() != slotChange.slot()) return false;
            boolean pickup = click.type() == ClickType.PICKUP
                    && (click.button() == 0 || click.button() == 1);
            boolean swap = slotChange.enabled()
                    && click.type() == ClickType.SWAP
                    && (click.button() >= 0 && click.button() < 9 || click.button() == 40)
                    && !item(click.button()).empty();
            if (!pickup && !swap) return false;
            slotChange = null;
        }
        Item[] before = new Item[menu.size()];
        // Copies taken before applying, so the changes can be found by comparing afterwards.
        for (int slot = 0; slot < before.length; slot++) before[slot] = menu.item(this, slot).copy();

        if (!Clicks.apply(this, menu, click.slot(), click.button(), click.type(), client)) return false;
        // Read before clearing, since clearClickPrefix empties both lists.
        boolean namesMatch = clickNames.isEmpty() && replies.isEmpty();
        clearClickPrefix();

        int changes = 0;
        for (int slot = 0; slot < before.length; slot++) {
            var after = menu.item(this, slot);
            if (before[slot].matches(after)) continue;
            changes++;
            var report = click.slots().get(slot);
            if (report == null || !after.matches(report)) return false;
        }
        // Counting ensures the report lists exactly the changed slots: reporting an unchanged slot
        // makes the counts differ.
        return namesMatch
                && changes == click.slots().size()
                && menu.carried.orElseThrow().matches(click.carried());
    }

    /**
     * Tracks drag clicks. The button holds a header in its low two bits (0 start, 1 add a slot, 2
     * end) and a drag type above them. Example: button 5 is header 1 with type 1, adding a slot to
     * a type 1 drag. A click of another type fails while a drag runs, and it ends the drag.
     */
    private boolean quickCraftSent(Click click, Menu menu) {
        if (click.type() != ClickType.QUICK_CRAFT) {
            boolean dragging = quickCraft != null;
            quickCraft = null;
            return !dragging;
        }
        int header = click.button() & 3;
        int type = click.button() >> 2;
        // Negative buttons, header 3 or a type above 2 are refused and end any drag.
        if (click.button() < 0 || header == 3 || type > 2) {
            quickCraft = null;
            return false;
        }
        var drag = quickCraft;
        switch (header) {
            case 0 -> {
                // A start is valid only at slot -999 and with no drag already running.
                quickCraft = click.slot() == -999 ? new QuickCraft(type, Set.of()) : null;
                return drag == null && quickCraft != null;
            }
            case 1 -> {
                int slot = click.slot();
                // An add needs the same type, a slot inside the menu, and a slot not added before;
                // any failure ends the drag.
                boolean adds = drag != null
                        && drag.type() == type
                        && slot >= 0
                        && slot < menu.size()
                        && !drag.slots().contains(slot);
                if (!adds) {
                    quickCraft = null;
                    return false;
                }
                var slots = new HashSet<>(drag.slots());
                slots.add(slot);
                quickCraft = new QuickCraft(type, slots);
                return true;
            }
            default -> {
                quickCraft = null;
                // An end needs the same type, slot -999 and at least one added slot.
                return drag != null && drag.type() == type && click.slot() == -999
                        && !drag.slots().isEmpty();
            }
        }
    }

    private Menu target(int id) {
        // Menu id 0 always resolves to the personal menu.
        return id == 0 ? personal : opened != null && opened.id == id ? opened : null;
    }

    boolean recipeInput(String recipe, Item item) {
        // stonecutter_input matches when any stonecutter input set or tag holds the item type.
        // Other names use the recipe inputs.
        if (recipe.equals("stonecutter_input"))
            return recipes.stonecutter.stream().anyMatch(input -> contains("item", input, item.type()));
        return recipes.inputs.contains(recipe, item.type());
    }

    int stonecutterRecipes(Item item) {
        // Number of stonecutter input sets that accept the item.
        return (int) recipes.stonecutter.stream()
                .filter(input -> contains("item", input, item.type()))
                .count();
    }

    boolean tagged(String registry, String tag, String name) {
        return tag(registry, tag).contains(name);
    }

    List<String> tag(String registry, String tag) {
        return tags.entries
                .getOrDefault(resource(registry), Map.of())
                .getOrDefault(resource(tag), List.of());
    }

    Map<String, List<String>> tags(String registry) {
        return tags.entries.getOrDefault(resource(registry), Map.of());
    }

    private static String resource(String name) {
        // Names without a namespace get minecraft:, so "item" and "minecraft:item" find the same
        // registry.
        return name.indexOf(':') < 0 ? "minecraft:" + name : name;
    }

    <T extends MappedEntity> boolean contains(String registry, MappedEntitySet<T> set, T value) {
        // A set with a tag key is checked through the received tags; otherwise its listed entities
        // are searched.
        return set.getTagKey() == null
                ? set.getEntities().contains(value)
                : tagged(registry, set.getTagKey().toString(), value.getName().toString());
    }

    boolean excludes(EnchantmentType first, EnchantmentType second, Item item) {
        // True when second lies in first's exclusive set, resolved through the item.
        return contains(
                "enchantment",
                item.resolve(first.getExclusiveRefSet(), EnchantmentTypes.getRegistry()),
                second);
    }

    public void select(int slot) {
        // Out-of-range slots are ignored, so selected stays between 0 and 8.
        if (slot >= 0  && slot < 9) selected = slot;
    }

    public void drop(boolean all) {
        var held = mainHand();
        // Splits off the whole stack or a single item from the main hand.
        held.split(all ? held.count() : 1);
    }

    void dropped(Item item) {
        // Empty items do not add to the swing count.
        if (!item.empty()) droppedSwings++;
    }

    /**
     * With infinite materials, the cursor is forgotten every time. A slot within the personal menu
     * gets a copy of the item, while slot -1 drops it and adds 20 to drop spam. Without infinite
     * materials nothing changes.
     */
    public void creative(int slot, Item item) {
        if (infiniteMaterials) personal.carried = Optional.empty();
        if (infiniteMaterials && slot >= 0 && slot < personal.size()) personal.set(this, slot, item.copy());
        else if (infiniteMaterials && slot == -1 && !item.empty()) {
            dropped(item);
            dropSpam += 20;
        }
    }

    public void close() {
        // Closing the personal menu outside loading and without infinite materials empties its
        // slot 0. All screen state is then reset, and any pending beacon close is dropped.
        if (opened == null && !loadingScreen && !infiniteMaterials) personal.set(this, 0, Item.EMPTY);
        opened = null;
        loadingScreen = false;
        containerScreen(false);
        inventoryScreen = false;
        closedForDeath = false;
        returnable = false;
        recipeBook.screenChanged();
        beaconClose = -1;
    }

    public void set(int slot, Item item) {
        // Slots outside 0 to 42 are ignored.
        if (slot >= 0 && slot < items.length) items[slot] = item;
    }

    /**
     * Moves as much of source as fits into the player slots and shrinks source by that amount.
     * Example: for 70 items with max size 64 and the selected slot at 60, four go there, and the
     * remaining 66 go on to the next slot chosen.
     */
    void add(Item source) {
        if (source.empty()) return;
        // Undamaged stacks fill, in order, the selected slot, the offhand, the first main slot
        // with room, and then the first empty main slot. This repeats until source is empty or
        // nothing fits. Damaged items go whole into the first empty main slot or stay in source.
        if (!source.damageable() || source.damage() <= 0) {
            while (!source.empty()) {
                int slot = remainingSpace(selected, source) ? selected : remainingSpace(40, source) ? 40 : -1;
                for (int index = 0; slot == -1 && index < 36; index++)
                    if (remainingSpace(index, source)) slot = index;
                for (int index = 0; slot == -1 && index < 36; index++)
                    if (items[index].empty()) slot = index;
                if (slot == -1) break;

                // An empty slot first gets a zero-count copy of source, which grow then fills.
                if (items[slot].empty()) items[slot] = source.withCount(0);
                // Stacks are capped at 99 even when maxSize is larger.
                int amount = Math.min(
                        source.count(),
                        Math.min(99, source.maxSize()) - items[slot].count());
                // Stops when the chosen slot has no room, which avoids looping forever.
                if (amount == 0) break;
                items[slot].grow(amount);
                source.shrink(amount);
            }
        } else {
            for (int slot = 0; slot < 36; slot++) {
                if (!items[slot].empty()) continue;
                items[slot] = source.copy();
                source.shrink(source.count());
                return;
            }
        }
        // With infinite materials, whatever did not fit is discarded.
        if (infiniteMaterials) source.shrink(source.count());
    }

    private boolean remainingSpace(int slot, Item source) {
        var target = items[slot];
        // Room means the same item, a stackable target, and a count below min(99, maxSize).
        return target.same(source) && target.stackable()
                && target.count() < Math.min(99, target.maxSize());
    }

    /**
     * The drag type and the distinct slots added so far.
     */
    private record QuickCraft(int type, Set<Integer> slots) {
        QuickCraft {
            slots = Set.copyOf(slots);
        }
    }

    /**
     * Key for a name choice, so the same name key and name reuse one decision.
     */
    private record NameComparison(String component, String name) {}

    /**
     * Replays one path of choice values: the n-th new fact asked takes the n-th value, and a
     * repeated fact gets its first value back.
     */
    private static final class Choices {
        private final List<Integer> path;
        private final Map<Object, Integer> selected = new HashMap<>();

        Choices(List<Integer> path) {
            this.path = path;
        }

        boolean name(NameComparison comparison) {
            return pick(comparison, 2) == 1;
        }

        int pick(Object fact, int count) {
            var known = selected.get(fact);
            if (known != null) return known;
            // Past the end of the path, the run is aborted so calculate can branch on every value.
            // Example: path [1, 0] answers the first new fact with 1 and the second with 0, and
            // the third throws with its count.
            if (selected.size() == path.size()) throw new ClientChoice(count);
            int value = path.get(selected.size());
            selected.put(fact, value);
            return value;
        }
    }

    /**
     * Signal from Choices to calculate carrying how many values the new choice has.
     */
    private static final class ClientChoice extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int count;

        ClientChoice(int count) {
            // No stack trace is filled in and suppression is disabled, so throwing it for each
            // branch costs little.
            super(null, null, false, false);
            this.count = count;
        }
    }

    /**
     * Included in equals and hashCode so that how items are shared is compared as well as their
     * values.
     */
    @EqualsAndHashCode.Include
    private Links sharing() {
        return new Links(this);
    }

    private record Links(Inventory inventory) {
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Links links)) return false;
            // Quick path: the very same objects sit at every position.
            if (inventory.sameReferences(links.inventory, (left, right) -> left == right)) return true;

            // Otherwise the pairing must be one-to-one: each left object always meets the same
            // right object, and no right object meets two left ones. Example: left slots 0 and 5
            // sharing one object do not match right slots holding two separate objects.
            var forward = new IdentityHashMap<Item, Item>();
            var reverse = new IdentityHashMap<Item, Item>();
            return inventory.sameReferences(links.inventory, (left, right) -> {
                var known = forward.putIfAbsent(left, right);
                return known != null ? known == right : reverse.putIfAbsent(right, left) == null;
            });
        }

        @Override
        public int hashCode() {
            // Equal sharing patterns yield the same id list, which keeps this consistent with
            // equals.
            return inventory.referenceIds().hashCode();
        }
    }
}
