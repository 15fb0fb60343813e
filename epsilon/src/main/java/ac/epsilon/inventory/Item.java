/*
 * Wraps a codec stack together with the client and registries needed to decode its data
 * components, giving the inventory code typed reads and writes of components, counts, damage and
 * bundle contents. Components are stored as raw bytes keyed by component name and are decoded or
 * encoded through a packetevents wrapper set to the client's protocol version. Copies share one
 * stack until either side writes, because the private write() detaches a shared stack first.
 * Bundle contents are decoded into child Items on construction and on replaceValue. Report holds
 * the client's hashed view of a stack so matches(Report) can compare it with the stack's hashes.
 */
package ac.epsilon.inventory;

import ac.epsilon.session.Client;

import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.item.HashedStack;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntityRefSet;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetCursorItem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.Fraction;

public final class Item {

    /**
     * Its value, client and registries are all null, so methods check empty() before using them,
     * and replaceValue refuses to change it.
     */
    public static final Item EMPTY = new Item();

    /**
     * The wrapped stack, null for EMPTY; it may be referenced by other Items while shared is true.
     */
    private ItemCodec.Stack value;
    /**
     * True while another Item may hold the same stack object; write() copies the stack before any
     * mutation while this is set.
     */
    private boolean shared;
    private final Client client;
    private final IRegistryHolder registries;
    /**
     * Decoded bundle contents, or null when the stack has no BUNDLE_CONTENTS; its selection is
     * written back into the stack copy returned by value().
     */
    Bundles.Contents bundle;

    private Item() {
        this.value = null;
        this.client = null;
        this.registries = null;
    }

    public Item(ItemCodec.Stack value, Client client, IRegistryHolder registries) {
        this.value = value;
        this.client = client;
        this.registries = registries;
        // Runs after client and registries are set, because it builds child Items that need both.
        readBundle();
    }

    /**
     * Both source and copy are marked shared, so whichever writes first takes its own stack;
     * bundle contents are copied now, since copy-on-write covers only the stack.
     */
    private Item(Item source) {
        this.value = source.value;
        source.shared = true;
        this.shared = true;
        this.client = source.client;
        this.registries = source.registries;
        this.bundle = source.bundle == null ? null : source.bundle.copy();
    }

    // Copy-on-write: the stack is copied the first time a shared item is modified.
    private ItemCodec.Stack write() {
        // Example: b = a.copy() then b.grow(1) copies the stack for b only; a stays marked shared
        // and takes one more copy on its own next write.
        if (shared) {
            value = value.copy();
            shared = false;
        }
        return value;
    }

    private void readBundle() {
        // Reset first so a replaced stack without BUNDLE_CONTENTS leaves no stale contents behind.
        bundle = null;
        if (has(ComponentTypes.BUNDLE_CONTENTS)) {
            // Each child stack becomes its own Item sharing this item's client and registries;
            // selection and weight are read from this stack.
            bundle = new Bundles.Contents(value.bundleItems().stream()
                    .map(stack -> new Item(stack, client, registries))
                    .toList(), value.bundleSelection(), bundleWeight());
        }
    }

    public void replaceValue(ItemCodec.Stack value) {
        if (this == EMPTY) throw new IllegalStateException("the empty item is immutable");
        this.value = value;
        // The new stack is treated as owned by this item alone, so the caller must not keep
        // mutating it.
        this.shared = false;
        readBundle();
    }

    /**
     * Memoizes copies by identity, so copying one Item twice through the same instance gives one
     * copy and aliasing between slots survives; an IdentityHashMap is needed because Item.equals
     * compares by content and would merge distinct equal items.
     */
    public static final class Copies {

        private Map<Item, Item> copies;

        public Item copy(Item item) {
            if (item.empty()) return Item.EMPTY;
            if (copies == null) copies = new IdentityHashMap<>();
            return copies.computeIfAbsent(item, Item::copy);
        }
    }

    public ItemType type() {
        return empty() ? ItemTypes.AIR : ItemTypes.getByName(value.type());
    }

    /**
     * Returns a fresh copy so callers can't mutate this item's stack, with the bundle's current
     * selection written into it; null only when value is null.
     */
    public ItemCodec.Stack value() {
        if (value == null) return null;
        var copy = value.copy();
        if (bundle != null) copy.bundleSelection(bundle.selected());
        return copy;
    }

    public int count() {
        return empty() ? 0 : value.count();
    }

    public boolean empty() {
        return value == null || value.empty();
    }

    public int maxSize() {
        return value == null ? 1 : value.maxSize();
    }

    boolean stackable() {
        // Example: a damageable item with DAMAGE 3 is never stackable even if maxSize is 64; an
        // undamaged one with DAMAGE 0 is.
        return maxSize() > 1 && (!damageable() || component(ComponentTypes.DAMAGE).orElse(0) <= 0);
    }

    boolean damageable() {
        return has(ComponentTypes.MAX_DAMAGE)
                && has(ComponentTypes.DAMAGE)
                && !has(ComponentTypes.UNBREAKABLE_MODERN);
    }

    int maxDamage() {
        return component(ComponentTypes.MAX_DAMAGE).orElse(0);
    }

    int damage() {
        // Clamped to 0..maxDamage; with no MAX_DAMAGE component that range is 0..0, so the result
        // is 0.
        return Math.clamp(component(ComponentTypes.DAMAGE).orElse(0), 0, maxDamage());
    }

    void damage(int damage) {
        component(ComponentTypes.DAMAGE, Math.clamp(damage, 0, maxDamage()));
    }

    boolean nextDamageWillBreak() {
        // Example: MAX_DAMAGE 250 and DAMAGE 249 gives true, since 249 >= 250 - 1.
        return damageable() && damage() >= maxDamage() - 1;
    }

    <T> Optional<T> component(ComponentType<T> type) {
        if (empty()) return Optional.empty();
        // Missing component bytes give an empty Optional; present bytes are decoded with the
        // client's protocol version and the buffer is released even if decoding throws.
        var bytes = value.component(type.getName().toString());
        if (bytes == null) return Optional.empty();
        var buffer = UnpooledByteBufAllocationHelper.wrappedBuffer(bytes);
        try {
            return Optional.of(type.read(wrapper(buffer)));
        } finally {
            ByteBufHelper.release(buffer);
        }
    }

    public boolean has(ComponentType<?> type) {
        return !empty() && value.has(type.getName().toString());
    }

    Optional<EquipmentSlot> equippableSlot() {
        if (empty()) return Optional.empty();
        var slot = value.equippableSlot();
        if (slot == null) return Optional.empty();
        return Optional.of(switch (slot) {
            case "mainhand" -> EquipmentSlot.MAIN_HAND;
            case "offhand" -> EquipmentSlot.OFF_HAND;
            case "feet" -> EquipmentSlot.BOOTS;
            case "legs" -> EquipmentSlot.LEGGINGS;
            case "chest" -> EquipmentSlot.CHEST_PLATE;
            case "head" -> EquipmentSlot.HELMET;
            case "body" -> EquipmentSlot.BODY;
            case "saddle" -> EquipmentSlot.SADDLE;
            default -> throw new IllegalArgumentException("unknown equipment slot " + slot);
        });
    }

    ComponentIdentity componentIdentity(ComponentType<?> type) {
        // No empty() check here, so value must be non-null.
        return new ComponentIdentity(value.componentIdentity(type.getName().toString()));
    }

    // Compares the wrapped component object by reference rather than by value.
    record ComponentIdentity(Object value) {

        @Override
        public boolean equals(Object other) {
            return other instanceof ComponentIdentity key && value == key.value;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(value);
        }
    }

    /**
     * Converts the codec's numerator/denominator pair into a commons-lang Fraction for the bundle
     * contents.
     */
    Optional<Fraction> bundleWeight() {
        return value.bundleWeight()
                .map(weight -> Fraction.getFraction(weight.numerator(), weight.denominator()));
    }

    <T> void component(ComponentType<T> type, T component) {
        // Writes to an empty item are ignored; otherwise the component is encoded, its readable
        // bytes are copied out, and write() detaches a shared stack before they are stored.
        if (empty()) return;
        var buffer = UnpooledByteBufAllocationHelper.buffer();
        try {
            type.write(wrapper(buffer), component);
            var bytes = new byte[ByteBufHelper.readableBytes(buffer)];
            ByteBufHelper.getBytes(buffer, 0, bytes);
            write().component(type.getName().toString(), bytes);
        } finally {
            ByteBufHelper.release(buffer);
        }
    }

    // A throwaway packet wrapper that only serves as a versioned reader/writer over the buffer.
    private WrapperPlayServerSetCursorItem wrapper(Object buffer) {
        var wrapper = new WrapperPlayServerSetCursorItem(ItemStack.EMPTY);
        wrapper.setBuffer(buffer);
        // client is dereferenced here, so this must only be reached on non-empty items, which the
        // callers' empty() checks ensure.
        wrapper.setClientVersion(client.pe());
        wrapper.setServerVersion(client.packetVersion());
        wrapper.setRegistryHolder(registries);
        return wrapper;
    }

    void remove(ComponentType<?> type) {
        if (!empty()) write().remove(type.getName().toString());
    }

    public boolean same(Item other) {
        // Two empty items are never the same; matches(Item) handles that case separately.
        return !empty() && !other.empty() && value.same(other.value);
    }

    boolean matches(Item item) {
        // Example: an empty item matches any empty item, while two stacks of 16 and 15 of the same
        // kind do not match.
        return empty() ? item.empty() : count() == item.count() && same(item);
    }

    public Item copy() {
        return empty() ? EMPTY : new Item(this);
    }

    public Item withCount(int count) {
        // The copy shares the stack, so write() detaches it before the count changes and this item
        // keeps its count.
        if (empty()) return EMPTY;
        var copy = copy();
        copy.write().count(count);
        return copy;
    }

    Item transmute(ItemType type) {
        // The codec builds a new stack, so the result is not shared with this item.
        return empty() ? EMPTY : new Item(value.transmute(type.getName().toString()), client, registries);
    }

    Item remainder() {
        return empty() ? EMPTY : new Item(value.remainder(), client, registries);
    }

    void bundleItems(List<Item> items) {
        // Stores the given items' stacks themselves, not copies of them.
        write().bundleItems(items.stream().map(item -> item.value).toList());
    }

    String nameKey() {
        return value.nameKey();
    }

    Optional<String> literalName() {
        return value.literalName();
    }

    String namePattern() {
        return value.namePattern();
    }

    boolean hasVariableName() {
        return value.hasVariableName();
    }

    <T extends MappedEntity> MappedEntitySet<T> resolve(MappedEntityRefSet<T> set, IRegistry<T> registry) {
        return set.resolve(client.pe(), registries, registry);
    }

    <T extends MappedEntity> T registered(IRegistry<T> registry, String name) {
        return registries.getRegistryOr(registry, client.pe()).getByName(name);
    }

    boolean satisfies(Item cost, Set<String> components) {
        // Both items must be non-empty and agree on the named components.
        return !empty() && !cost.empty() && value.sameComponents(cost.value, components);
    }

    void crafted() {
        if (type() == ItemTypes.FILLED_MAP) {
            remove(ComponentTypes.MAP_POST_PROCESSING);
        }
    }

    Item split(int amount) {
        // Example: count 10, split(15) returns 10 and leaves this at 0; split(3) returns 3 and
        // leaves 7; the result is copied before shrinking so it keeps its own count.
        var removed = Math.min(amount, count());
        var result = withCount(removed);
        shrink(removed);
        return result;
    }

    void shrink(int amount) {
        // The count is not clamped to 0 or maxSize here; an item with a null value is left alone.
        if (value != null) write().count(value.count() - amount);
    }

    void grow(int amount) {
        if (value != null) write().count(value.count() + amount);
    }

    public record Report(
            ItemType type,
            int count,
            Map<ComponentType<?>, Integer> added,
            Set<ComponentType<?>> removed) {

        /**
         * Map.copyOf and Set.copyOf make the report immutable and reject null keys, values or
         * elements.
         */
        public Report {
            added = Map.copyOf(added);
            removed = Set.copyOf(removed);
        }
    }

    public static Report reported(HashedStack stack) {
        // A null hashed stack stands for an empty slot: AIR with count 0.
        if (stack == null) return new Report(ItemTypes.AIR, 0, Map.of(), Set.of());
        return new Report(stack.getItem(), stack.getCount(),
                stack.getComponents().getAddedComponents(),
                stack.getComponents().getRemovedComponents());
    }

    public boolean matches(Report report) {
        if (empty()) return report.count() == 0 && report.type() == ItemTypes.AIR;
        // Type and count must match before components are compared by name: added hashes against
        // hashes() and removed names against removed().
        if (type() != report.type() || count() != report.count()) return false;
        var added = report.added().entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getName().toString(), Map.Entry::getValue));
        var removed = report.removed().stream()
                .map(type -> type.getName().toString())
                .collect(Collectors.toSet());
        return value.hashes().equals(added) && value.removed().equals(removed);
    }

    @Override
    public boolean equals(Object other) {
        // Content equality via matches(Item) plus equal bundle contents; an empty-valued Item
        // equals EMPTY when neither has bundle contents.
        return this == other || other instanceof Item item
                && matches(item)
                && Objects.equals(bundle, item.bundle);
    }

    @Override
    public int hashCode() {
        // Uses the same parts equals compares, so equal items hash alike; all empty items hash to
        // 0.
        return empty() ? 0 : Objects.hash(type(), count(), value.componentHashCode(), bundle);
    }

    public record Factory(Client client, IRegistryHolder registries) {

        public Item create(ItemCodec.Stack stack) {
            // Empty stacks collapse to EMPTY; the stack must not be null.
            return stack.empty() ? EMPTY : new Item(stack, client, registries);
        }
    }
}
