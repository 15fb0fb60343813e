/*
 * Decodes Minecraft item stacks from wire packets and exposes them through the ItemCodec
 * interface, using a frozen registry snapshot as the decoding context. factory boots the game
 * libraries once, loads vanilla registries and tags into Defaults, and builds an initial Snapshot
 * that every runtime starts from. During a session, registry and tags collect configuration data,
 * and configured merges it with the defaults and swaps in a new Snapshot. Packet, item and read
 * decode against whatever Snapshot is current at call time. Each Stack keeps the Snapshot it was
 * created with as its serialization context.
 */
package ac.epsilon.inventory.client;

import ac.epsilon.inventory.Item;
import ac.epsilon.inventory.ItemCodec;
import ac.epsilon.session.ClientRuntime;
import ac.epsilon.world.client.VanillaWorld;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.NbtContents;
import net.minecraft.network.chat.contents.ObjectContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.ScoreContents;
import net.minecraft.network.chat.contents.SelectorContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.util.HashOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.trading.ItemCost;

/**
 * Per-session state lives in plain HashMaps that registry, tags and configured change without
 * locking; the snapshot field is replaced, never mutated.
 */
public final class VanillaItems implements ItemCodec {
    /**
     * Loaded once in factory and shared by every instance the returned supplier creates.
     */
    private final Defaults defaults;
    /**
     * Registry entries from the current configuration phase, keyed by registry; several packets
     * for the same registry append to one list rather than replace it.
     */
    private final Map<ResourceKey<? extends Registry<?>>, List<RegistrySynchronization.PackedRegistryEntry>> received =
            new HashMap<>();
    /**
     * Tag payloads that copy attaches to the built-in registries in load; seeded from the
     * defaults, overlaid in configured, and never cleared.
     */
    private final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags =
            new HashMap<>();
    /**
     * Tags from the current configuration phase; a later tags packet for the same registry
     * overwrites an earlier one through putAll.
     */
    private final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> receivedTags =
            new HashMap<>();
    /**
     * Networked registry data behind the current snapshot, reused by configured when a phase sends
     * tags but no registry entries.
     */
    private Map<ResourceKey<? extends Registry<?>>, RegistryDataLoader.NetworkedRegistryData> definitions;
    /**
     * Left null on the bootstrap instance in factory; load does not read it, which is why factory
     * can call load on that instance.
     */
    private Snapshot snapshot;

    private VanillaItems(Defaults defaults, Snapshot initial) {
        this.defaults = defaults;
        this.tags.putAll(defaults.tags());
        this.definitions = defaults.registries();
        this.snapshot = initial;
    }

    /**
     * The bootstrap and the default loading run once per factory call, and their results are
     * shared by all runtimes the supplier makes; restoring the streams in finally also covers a
     * bootstrap that throws.
     */
    public static Supplier<ClientRuntime> factory() {
        // Minecraft bootstrap may replace the process streams; restore them afterwards.
        var out = System.out;
        var err = System.err;
        try {
            SharedConstants.tryDetectVersion();
            Bootstrap.bootStrap();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        var defaults = Defaults.load();
        var bootstrap = new VanillaItems(defaults, null);
        // Built from the vanilla defaults so packets can be decoded before any configuration data
        // arrives.
        var initial = bootstrap.load(defaults.registries());
        return () -> {
            // Each runtime gets fresh received maps, so one session's configuration never reaches
            // another; all share the initial Snapshot until their own configured replaces it.
            var items = new VanillaItems(defaults, initial);
            return new ClientRuntime(items, new VanillaWorld(items));
        };
    }

    /**
     * A caller that keeps an earlier View keeps the old registries after configured swaps the
     * snapshot.
     */
    public View view() {
        return snapshot;
    }

    /**
     * Decoded against the current snapshot; entries without data are resolved from the defaults
     * later, in configured.
     */
    public void registry(byte[] bytes) {
        var packet = decode(ClientboundRegistryDataPacket.STREAM_CODEC, bytes);
        received.computeIfAbsent(packet.registry(), unused -> new ArrayList<>())
                .addAll(packet.entries());
    }

    public void tags(byte[] bytes) {
        var packet = decode(ClientboundUpdateTagsPacket.STREAM_CODEC, bytes);
        receivedTags.putAll(packet.getTags());
    }

    /**
     * Must follow the registry and tags calls of one configuration phase; it rebuilds the snapshot
     * from what they collected, then resets them for the next phase.
     */
    public void configured() {
        var registries = new HashMap<
                ResourceKey<? extends Registry<?>>,
                RegistryDataLoader.NetworkedRegistryData>();
        // Tags-only phase: the previous definitions are reused, and each registry's tags come from
        // receivedTags when present, otherwise from the earlier data.
        if (received.isEmpty()) {
            definitions.forEach((key, registry) -> registries.put(
                    key,
                    new RegistryDataLoader.NetworkedRegistryData(
                            registry.elements(),
                            receivedTags.getOrDefault(key, registry.tags()))));
        } else {
            // Only registries named in the packets are passed on. An entry without data is taken
            // from the vanilla defaults by id; an unknown id throws from Defaults.entry, which
            // skips the clears below, so the collected data stays.
            received.forEach((key, entries) -> registries.put(
                    key,
                    new RegistryDataLoader.NetworkedRegistryData(
                            entries.stream()
                                    .map(entry -> entry.data().isPresent()
                                            ? entry
                                            : defaults.entry(key, entry.id()))
                                    .toList(),
                            receivedTags.getOrDefault(key, TagNetworkSerialization.NetworkPayload.EMPTY))));
        }
        // Merged before load because copy reads tags for the built-in registries during the
        // rebuild.
        tags.putAll(receivedTags);
        // When neither entries nor tags arrived, the snapshot and definitions are kept;
        // definitions change only after load returns without throwing.
        if (!received.isEmpty() || !receivedTags.isEmpty()) {
            snapshot = load(registries);
            definitions = Map.copyOf(registries);
        }
        // Cleared so the next configuration phase starts empty.
        received.clear();
        receivedTags.clear();
    }

    /**
     * Wraps every built-in registry, freezes them as the base, loads the networked data on top
     * with Runnable::run so the work runs on the calling thread, then joins base and remote
     * registries into one frozen access for the Snapshot.
     */
    private Snapshot load(Map<
            ResourceKey<? extends Registry<?>>,
            RegistryDataLoader.NetworkedRegistryData> data) {
        var staticRegistries = new ArrayList<Registry<?>>();
        BuiltInRegistries.REGISTRY.forEach(registry ->
                staticRegistries.add(copy(registry)));
        var base = new RegistryAccess.ImmutableRegistryAccess(staticRegistries).freeze();
        // The networked registries are loaded on top of copies of the built-in ones.
        var remote = RegistryDataLoader.load(
                data,
                ResourceProvider.EMPTY,
                base.listRegistries().toList(),
                RegistryDataLoader.SYNCHRONIZED_REGISTRIES,
                Runnable::run).join();
        var access = new RegistryAccess.ImmutableRegistryAccess(
                Stream.concat(base.registries(), remote.registries())).freeze();
        ComponentBindings.apply(access);
        return new Snapshot(access);
    }

    /**
     * Sound events are returned as the built-in registry itself; every other registry is wrapped
     * together with its tag payload, or an empty payload when none is known.
     */
    private <T> Registry<T> copy(Registry<T> source) {
        // Sound events keep the built-in registry as it is.
        if (source.key().equals(Registries.SOUND_EVENT)) {
            return source;
        }
        return new FixedRegistry<>(
                source,
                tags.getOrDefault(source.key(), TagNetworkSerialization.NetworkPayload.EMPTY));
    }

    /**
     * The bytes start with a var-int packet id that is read and discarded; the buffer carries the
     * snapshot's registries, so registry-bound fields resolve against the current data.
     */
    private <P> P decode(StreamCodec<? super RegistryFriendlyByteBuf, P> codec, byte[] bytes) {
        var buffer = snapshot.buffer(bytes);
        try {
            // Skip the packet id.
            buffer.readVarInt();
            var packet = codec.decode(buffer);
            // Trailing bytes mean the codec did not match the packet, so the whole decode is
            // rejected.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("unread inventory packet bytes");
            }
            return packet;
        } finally {
            buffer.release();
        }
    }

    /**
     * The returned list keeps packet order, wrapped with the snapshot current at the call. Unknown
     * names throw IllegalArgumentException.
     */
    public List<ItemCodec.Stack> packet(String name, byte[] bytes) {
        var values = new ArrayList<ItemStack>();
        switch (name) {
            case "SET_SLOT" -> values.add(decode(
                    ClientboundContainerSetSlotPacket.STREAM_CODEC, bytes).getItem());
            case "WINDOW_ITEMS" -> {
                var packet = decode(ClientboundContainerSetContentPacket.STREAM_CODEC, bytes);
                values.addAll(packet.items());
                // The carried item goes last, so a window with 46 slots yields 47 stacks.
                values.add(packet.carriedItem());
            }
            case "SET_PLAYER_INVENTORY" -> values.add(decode(
                    ClientboundSetPlayerInventoryPacket.STREAM_CODEC, bytes).contents());
            case "SET_CURSOR_ITEM" -> values.add(decode(
                    ClientboundSetCursorItemPacket.STREAM_CODEC, bytes).contents());
            case "ENTITY_EQUIPMENT" -> decode(ClientboundSetEquipmentPacket.STREAM_CODEC, bytes)
                    .getSlots().forEach(pair -> values.add(pair.getSecond()));
            case "CREATIVE_INVENTORY_ACTION" -> values.add(decode(
                    ServerboundSetCreativeModeSlotPacket.STREAM_CODEC, bytes).itemStack());
            case "MERCHANT_OFFERS" -> decode(ClientboundMerchantOffersPacket.STREAM_CODEC, bytes)
                    .getOffers().forEach(offer -> {
                        values.add(offer.getItemCostA().itemStack());
                        // A missing second cost is added as EMPTY, so every offer yields exactly
                        // three stacks: cost A, cost B, result; two offers give six.
                        values.add(offer.getItemCostB().map(ItemCost::itemStack)
                                .orElse(ItemStack.EMPTY));
                        values.add(offer.getResult());
                    });
            default -> throw new IllegalArgumentException(
                    "packet has no inventory items: " + name);
        }
        return values.stream().<ItemCodec.Stack>map(value -> new Stack(snapshot, value)).toList();
    }

    /**
     * Builds a stack from an item id, a count and an NBT-encoded component patch; the id must
     * exist in the snapshot's item registry or getOrThrow throws.
     */
    public ItemCodec.Stack item(String type, int count, byte[] patch) {
        var components = DataComponentPatch.EMPTY;
        // A zero-length patch means no component changes, so the stack keeps the item's default
        // components.
        if (patch.length != 0) {
            var packetBuffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(patch));
            try {
                components = DataComponentPatch.CODEC.parse(
                        snapshot.access().createSerializationContext(NbtOps.INSTANCE),
                        packetBuffer.readNbt()).getOrThrow();
            } finally {
                packetBuffer.release();
            }
        }
        return new Stack(
                snapshot,
                new ItemStack(
                        snapshot.access().lookupOrThrow(Registries.ITEM).getOrThrow(
                                ResourceKey.create(
                                        Registries.ITEM,
                                        Identifier.parse(type))),
                        count,
                        components));
    }

    /**
     * Unlike decode, the bytes hold a bare optional item stack with no packet id prefix; an empty
     * stack decodes as well.
     */
    public ItemCodec.Stack read(byte[] bytes) {
        var buffer = snapshot.buffer(bytes);
        try {
            var value = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("unread item bytes");
            }
            return new Stack(snapshot, value);
        } finally {
            buffer.release();
        }
    }

    /**
     * Sealed so Snapshot is its only implementation.
     */
    public sealed interface View permits Snapshot {
        RegistryAccess.Frozen registries();
        ItemCodec.Stack stack(net.minecraft.world.item.ItemStack value);
        net.minecraft.world.item.ItemStack copy(Item item);
    }

    /**
     * Immutable holder of one registry state; stacks created from it keep using it after the
     * owning VanillaItems moves to a newer one.
     */
    private record Snapshot(RegistryAccess.Frozen access) implements View {
        public RegistryAccess.Frozen registries() {
            return access;
        }

        public ItemCodec.Stack stack(net.minecraft.world.item.ItemStack value) {
            return new Stack(this, value);
        }

        /**
         * A non-empty item must wrap this class's Stack, or the cast throws ClassCastException;
         * the wrapped ItemStack instance itself is returned, so changes to it show through that
         * Stack.
         */
        public net.minecraft.world.item.ItemStack copy(Item item) {
            return item.empty() ? net.minecraft.world.item.ItemStack.EMPTY
                    : ((Stack) item.value()).value;
        }

        /**
         * Wraps the array without copying it, so reads see the caller's bytes directly.
         */
        RegistryFriendlyByteBuf buffer(byte[] bytes) {
            return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), access);
        }

        /**
         * Empty growable buffer used for encoding components.
         */
        RegistryFriendlyByteBuf buffer() {
            return new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        }
    }

    /**
     * Vanilla registry data in network form, vanilla tag payloads, and the same entries indexed by
     * id for lookup.
     */
    private record Defaults(
            Map<
                    ResourceKey<? extends Registry<?>>,
                    RegistryDataLoader.NetworkedRegistryData> registries,
            Map<
                    ResourceKey<? extends Registry<?>>,
                    TagNetworkSerialization.NetworkPayload> tags,
            Map<
                    ResourceKey<? extends Registry<?>>,
                    Map<
                            Identifier,
                            RegistrySynchronization.PackedRegistryEntry>> entries) {
        /**
         * Order matters: tags are loaded as pending first so the synchronized registries can be
         * loaded against lookups that already see them; the pending tags are applied afterwards,
         * and data component initializers are then built against the complete access.
         */
        static Defaults load() {
            var frozen = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
            try (var vanilla = new MultiPackResourceManager(
                    PackType.SERVER_DATA,
                    List.of(ServerPacksSource.createVanillaPackSource()))) {
                var pending = TagLoader.loadTagsForExistingRegistries(
                        vanilla,
                        frozen);
                var access = RegistryDataLoader.load(
                        vanilla,
                        TagLoader.buildUpdatedLookups(frozen, pending),
                        RegistryDataLoader.SYNCHRONIZED_REGISTRIES,
                        Runnable::run).join();
                var complete = new RegistryAccess.ImmutableRegistryAccess(
                        Stream.concat(frozen.registries(), access.registries()));
                // Tags go onto the built-in registries only here, after the data registries have
                // been loaded.
                pending.forEach(Registry.PendingTags::apply);
                BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.build(complete)
                        .forEach(components -> components.apply());

                var defaultTags = new HashMap<
                        ResourceKey<? extends Registry<?>>,
                        TagNetworkSerialization.NetworkPayload>();
                // The data registries are written second, so for a key present in both, their
                // payload wins.
                frozen.registries().forEach(registry -> defaultTags.put(
                        registry.key(), packTags(frozen, registry.value())));
                access.registries().forEach(registry -> defaultTags.put(
                        registry.key(), packTags(access, registry.value())));

                var registries = new HashMap<
                        ResourceKey<? extends Registry<?>>,
                        RegistryDataLoader.NetworkedRegistryData>();
                var context = complete.createSerializationContext(NbtOps.INSTANCE);
                // Each packed registry is stored with its default tags, or an empty payload when
                // the registry has none.
                RegistrySynchronization.packRegistries(
                        context,
                        complete,
                        Set.of(),
                        (key, elements) -> registries.put(key, new RegistryDataLoader.NetworkedRegistryData(
                                elements,
                                defaultTags.getOrDefault(
                                        key,
                                        TagNetworkSerialization.NetworkPayload.EMPTY))));

                var entries = new HashMap<
                        ResourceKey<? extends Registry<?>>,
                        Map<
                                Identifier,
                                RegistrySynchronization.PackedRegistryEntry>>();
                // Ids must be unique within a registry; toUnmodifiableMap throws on a duplicate.
                registries.forEach((key, data) -> entries.put(
                        key,
                        data.elements().stream().collect(Collectors.toUnmodifiableMap(
                                RegistrySynchronization.PackedRegistryEntry::id,
                                entry -> entry))));
                return new Defaults(
                        Map.copyOf(registries),
                        Map.copyOf(defaultTags),
                        Map.copyOf(entries));
            }
        }

        /**
         * Builds a tag payload by writing a map from tag id to numeric element ids into a scratch
         * buffer, then reading it back as a NetworkPayload.
         */
        private static <T> TagNetworkSerialization.NetworkPayload packTags(
                RegistryAccess registries,
                HolderLookup.RegistryLookup<T> lookup) {
            var values = new HashMap<Identifier, IntList>();
            var registry = registries.lookupOrThrow(lookup.key());
            lookup.listTags().forEach(tag -> {
                var ids = new IntArrayList();
                // Numeric ids come from the registry of the same key, so a tag holding elements
                // numbered 3 and 7 is written as the list 3, 7.
                tag.stream().forEach(holder -> ids.add(registry.getId(holder.value())));
                values.put(tag.key().location(), ids);
            });

            var packetBuffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                packetBuffer.writeMap(
                        values,
                        (buffer, name) -> buffer.writeIdentifier(name),
                        (buffer, ids) -> buffer.writeIntIdList(ids));
                // Reads back the same bytes just written, so the buffer is fully consumed before
                // it is released.
                return TagNetworkSerialization.NetworkPayload.read(packetBuffer);
            } finally {
                packetBuffer.release();
            }
        }

        /**
         * Throws when the registry or the id is absent, so configured cannot fill an omitted entry
         * with nothing.
         */
        RegistrySynchronization.PackedRegistryEntry entry(
                ResourceKey<? extends Registry<?>> registry, Identifier id) {
            var entry = entries.getOrDefault(registry, Map.of()).get(id);
            if (entry == null) {
                throw new IllegalArgumentException(
                        "unknown omitted registry entry: " + registry.identifier() + "/" + id);
            }
            return entry;
        }
    }

    /**
     * Mutable view over one ItemStack: the setters change the wrapped stack in place, and the
     * snapshot supplies the registry context for encoding.
     */
    private static final class Stack implements ItemCodec.Stack {
        /**
         * Built once at class initialisation from the built-in component types; type falls back to
         * a registry lookup for other names, which throws when the name is unknown.
         */
        private static final Map<String, DataComponentType<?>> TYPES =
                BuiltInRegistries.DATA_COMPONENT_TYPE.listElements()
                        .collect(Collectors.toUnmodifiableMap(
                                Holder.Reference::getRegisteredName,
                                Holder.Reference::value));
        private final Snapshot snapshot;
        private final net.minecraft.world.item.ItemStack value;

        Stack(Snapshot snapshot, net.minecraft.world.item.ItemStack value) {
            this.snapshot = snapshot;
            this.value = value;
        }

        /**
         * An empty stack reports minecraft:air whatever item it holds.
         */
        public String type() {
            return value.isEmpty() ? "minecraft:air"
                    : value.typeHolder().getRegisteredName();
        }
        public int count() { return value.getCount(); }
        /**
         * Sets the count on the wrapped stack directly, with no clamping to maxSize.
         */
        public void count(int value) { this.value.setCount(value); }
        public int maxSize() { return value.getMaxStackSize(); }
        public boolean empty() { return value.isEmpty(); }
        public ItemCodec.Stack copy() { return new Stack(snapshot, value.copy()); }
        /**
         * Returns a new stack; the original is unchanged. Only the component patch carries over,
         * so the new item's own default components apply beneath it. An unknown id throws.
         */
        public ItemCodec.Stack transmute(String type) {
            var holder = snapshot.access().lookupOrThrow(Registries.ITEM)
                    .getOrThrow(ResourceKey.create(
                            Registries.ITEM, Identifier.parse(type)));
            return new Stack(
                    snapshot,
                    new net.minecraft.world.item.ItemStack(
                            holder, count(), value.getComponentsPatch()));
        }
        /**
         * Items without a crafting remainder give an empty stack rather than null.
         */
        public ItemCodec.Stack remainder() {
            var template = value.getItem().getCraftingRemainder();
            if (template == null) {
                return new Stack(snapshot, net.minecraft.world.item.ItemStack.EMPTY);
            }
            // Looked up again by name so the returned stack's holder comes from this snapshot's
            // item registry.
            var type = template.item().getRegisteredName();
            var holder = snapshot.access().lookupOrThrow(Registries.ITEM)
                    .getOrThrow(ResourceKey.create(
                            Registries.ITEM, Identifier.parse(type)));
            return new Stack(
                    snapshot,
                    new net.minecraft.world.item.ItemStack(
                            holder, template.count(), template.components()));
        }

        /**
         * Turns a component id string into its type for every name-based method below.
         */
        private static DataComponentType<?> type(String name) {
            var type = TYPES.get(name);
            if (type != null) {
                return type;
            }
            return BuiltInRegistries.DATA_COMPONENT_TYPE.getValueOrThrow(
                    ResourceKey.create(
                            Registries.DATA_COMPONENT_TYPE, Identifier.parse(name)));
        }

        /**
         * Returns null when the stack lacks the component; otherwise the stream-encoded bytes of
         * its value.
         */
        public byte[] component(String type) {
            return component(type(type));
        }

        public boolean has(String type) {
            return value.has(type(type));
        }

        public String equippableSlot() {
            var equippable = value.get(DataComponents.EQUIPPABLE);
            return equippable == null ? null : equippable.slot().getSerializedName();
        }

        /**
         * Returns the component value itself, or null, for callers that compare values directly.
         */
        public Object componentIdentity(String type) {
            return value.get(type(type));
        }

        /**
         * Uses the snapshot buffer so registry-bound component values encode against the same
         * registries used for decoding.
         */
        private <T> byte[] component(DataComponentType<T> type) {
            var component = value.get(type);
            if (component == null) {
                return null;
            }
            var buffer = snapshot.buffer();
            try {
                type.streamCodec().encode(buffer, component);
                return VanillaItems.bytes(buffer);
            } finally {
                buffer.release();
            }
        }

        /**
         * Decodes a component value from stream bytes and sets it on the stack.
         */
        public void component(String type, byte[] bytes) {
            var buffer = snapshot.buffer(bytes);
            try {
                // The value is set before the trailing-byte check, so when that check throws, the
                // stack has already changed.
                component(type(type), buffer);
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("unread component bytes: " + type);
                }
            } finally {
                buffer.release();
            }
        }

        private <T> void component(DataComponentType<T> type, RegistryFriendlyByteBuf buffer) {
            value.set(type, type.streamCodec().decode(buffer));
        }

        public void remove(String type) {
            value.remove(type(type));
        }

        /**
         * Counterpart of the patch accepted by item: NBT of only the differences from the item's
         * default components.
         */
        public byte[] patch() {
            var buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                buffer.writeNbt(DataComponentPatch.CODEC.encodeStart(
                        snapshot.access().createSerializationContext(NbtOps.INSTANCE),
                        value.getComponentsPatch()).getOrThrow());
                return VanillaItems.bytes(buffer);
            } finally {
                buffer.release();
            }
        }

        /**
         * Compares item and components but not count; false for any other ItemCodec.Stack
         * implementation.
         */
        public boolean same(ItemCodec.Stack other) {
            return other instanceof Stack stack
                    && net.minecraft.world.item.ItemStack.isSameItemSameComponents(
                            value, stack.value);
        }

        /**
         * Hashes the full component map, defaults included, not just the patch.
         */
        public int componentHashCode() {
            return value.getComponents().hashCode();
        }

        /**
         * Compares only the named components with equals; an absent component counts as null, and
         * an empty set returns true for any other Stack.
         */
        public boolean sameComponents(ItemCodec.Stack other, Set<String> components) {
            if (!(other instanceof Stack stack)) {
                return false;
            }
            return components.stream().allMatch(type -> Objects.equals(
                    value.get(type(type)), stack.value.get(type(type))));
        }

        /**
         * CRC32C hash of each component the patch adds, keyed by component id; components the
         * patch removes are reported by removed instead.
         */
        public Map<String, Integer> hashes() {
            var values = new HashMap<String, Integer>();
            var context = snapshot.access().createSerializationContext(HashOps.CRC32C_INSTANCE);
            for (var component : value.getComponentsPatch().split().added()) {
                values.put(
                        BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type()).toString(),
                        component.encodeValue(context).getOrThrow().asInt());
            }
            return Map.copyOf(values);
        }

        /**
         * Ids of default components that the patch removes from this stack.
         */
        public Set<String> removed() {
            var values = new HashSet<String>();
            value.getComponentsPatch().split().removed().forEach(type ->
                    values.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()));
            return Set.copyOf(values);
        }

        /**
         * Each entry becomes a new stack created from its template, so changing a returned stack
         * leaves the bundle as it was.
         */
        public List<ItemCodec.Stack> bundleItems() {
            var contents = value.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null) {
                return List.of();
            }
            var values = new ArrayList<ItemCodec.Stack>();
            contents.items().forEach(item -> values.add(
                    new Stack(snapshot, item.create())));
            return List.copyOf(values);
        }

        /**
         * Returns -1 when the stack has no bundle component.
         */
        public int bundleSelection() {
            var contents = value.get(DataComponents.BUNDLE_CONTENTS);
            return contents == null ? -1 : contents.getSelectedItemIndex();
        }

        /**
         * No-op without a bundle or when that index is already selected; otherwise it toggles the
         * selection on a mutable copy and stores the rebuilt immutable contents.
         */
        public void bundleSelection(int selected) {
            var contents = value.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.getSelectedItemIndex() == selected) {
                return;
            }
            var mutable = new BundleContents.Mutable(contents);
            mutable.toggleSelectedItem(selected);
            value.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
        }

        /**
         * Empty when there is no bundle component or when the weight computation yields an error.
         */
        public Optional<ItemCodec.Weight> bundleWeight() {
            var contents = value.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null) {
                return Optional.empty();
            }
            return contents.weight().result().map(fraction -> new ItemCodec.Weight(
                    fraction.getNumerator(), fraction.getDenominator()));
        }

        /**
         * Replaces the bundle contents in one step; every item must be this class's Stack,
         * otherwise IllegalArgumentException is thrown while the list is built, before the stack
         * changes.
         */
        public void bundleItems(List<ItemCodec.Stack> items) {
            value.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(items.stream()
                    .map(item -> {
                        if (item instanceof Stack stack) {
                            return ItemStackTemplate.fromNonEmptyStack(stack.value);
                        }
                        throw new IllegalArgumentException("item belongs to another client release");
                    })
                    .toList()));
        }

        /**
         * Regex that the rendered hover name must match; literal text is quoted and
         * client-dependent parts become a wildcard.
         */
        public String namePattern() { return name(value.getHoverName()).pattern(); }

        public boolean hasVariableName() { return name(value.getHoverName()).variable(); }

        /**
         * Present only when no part of the name depends on client language or key bindings.
         */
        public Optional<String> literalName() {
            return hasVariableName() ? Optional.empty()
                    : Optional.of(value.getHoverName().getString());
        }

        /**
         * NBT text form of the serialized hover name, the same for any two stacks whose names
         * serialize identically.
         */
        public String nameKey() {
            return ComponentSerialization.CODEC.encodeStart(
                    snapshot.access().createSerializationContext(NbtOps.INSTANCE),
                    value.getHoverName()).getOrThrow().toString();
        }

        /**
         * Walks the component tree recursively, the node's own contents first and then each
         * sibling. For a literal "Sword " followed by a translatable part, the pattern is the
         * quoted "Sword " plus .* and the name is variable. NBT and score contents add nothing and
         * leave the flag as it is; any other content type throws.
         */
        private static Name name(Component component) {
            var pattern = new StringBuilder();
            var variable = false;
            var contents = component.getContents();
            if (contents instanceof PlainTextContents text) {
                pattern.append(Pattern.quote(text.text()));
            } else if (contents instanceof SelectorContents selector) {
                pattern.append(Pattern.quote(selector.selector().source()));
            } else if (contents instanceof TranslatableContents
                    || contents instanceof KeybindContents) {
                pattern.append(".*");
                variable = true;
            } else if (contents instanceof ObjectContents object) {
                var fallback = name(object.fallback().orElseGet(
                        () -> Component.literal(object.contents().defaultFallback())));
                pattern.append(fallback.pattern());
                variable = fallback.variable();
            } else if (!(contents instanceof NbtContents)
                    && !(contents instanceof ScoreContents)) {
                throw new IllegalArgumentException(
                        "unknown component contents: " + contents.getClass().getName());
            }
            for (var sibling : component.getSiblings()) {
                var name = name(sibling);
                pattern.append(name.pattern());
                variable |= name.variable();
            }
            return new Name(pattern.toString(), variable);
        }

        /**
         * Pattern text and whether any part of it depends on the client.
         */
        private record Name(String pattern, boolean variable) {}
    }

    /**
     * Copies the readable bytes without moving the reader index.
     */
    private static byte[] bytes(FriendlyByteBuf buffer) {
        var bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return bytes;
    }
}
