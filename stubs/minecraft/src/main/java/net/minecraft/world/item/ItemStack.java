/* Stands in for Minecraft (not its code): a stack of items with its components. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;

/** An item kind, a count and components (the item's defaults overlaid by this stack's patch). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, DataComponentPatch.EMPTY);
    /** Network form: count (0 = empty), then item id and component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            streamCodec(DataComponentPatch.STREAM_CODEC, true);
    /** As {@link #OPTIONAL_STREAM_CODEC}, but the stack must not be empty. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            streamCodec(DataComponentPatch.STREAM_CODEC, false);
    /** As clients send stacks: each component value prefixed by its length. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_UNTRUSTED_STREAM_CODEC =
            streamCodec(DataComponentPatch.DELIMITED_STREAM_CODEC, true);
    /** Data form: {@code {id, count, components}}. */
    public static final Codec<ItemStack> CODEC = Codec.of((ops, stack) -> DataComponents.fields("id", stack.typeHolder().getRegisteredName(),
            "count", stack.count, "components", DataComponentPatch.CODEC.write(ops, stack.getComponentsPatch())), (ops, plain) -> {
        Map<String, Object> map = Codec.map(plain);
        Object patch = map.get("components");
        return new ItemStack(RegistryCodecs.holder(Registries.ITEM).read(ops, map.get("id")),
                map.get("count") == null ? 1 : Codec.number(map.get("count")).intValue(),
                patch == null ? DataComponentPatch.EMPTY : DataComponentPatch.CODEC.read(ops, patch));
    });

    private final Holder<Item> item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this.item = item;
        this.count = count;
        this.components = new PatchedDataComponentMap(item == null ? DataComponentMap.EMPTY : item.components(), patch);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item, count, DataComponentPatch.EMPTY);
    }

    private static StreamCodec<RegistryFriendlyByteBuf, ItemStack> streamCodec(
            StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> patches, boolean optional) {
        StreamCodec<RegistryFriendlyByteBuf, Holder<Item>> items = ByteBufCodecs.holderRegistry(Registries.ITEM);
        return StreamCodec.of((buffer, stack) -> {
            if (stack.isEmpty()) {
                // Unlike Minecraft, which throws Netty's EncoderException (on write) and
                // DecoderException (on read) for an empty stack in the non-optional codec, this
                // stub throws IllegalArgumentException.
                if (!optional) throw new IllegalArgumentException("Empty ItemStack not allowed");
                buffer.writeVarInt(0);
                return;
            }
            buffer.writeVarInt(stack.count);
            items.encode(buffer, stack.item);
            patches.encode(buffer, stack.getComponentsPatch());
        }, buffer -> {
            int count = buffer.readVarInt();
            if (count <= 0) {
                if (!optional) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return EMPTY;
            }
            return new ItemStack(items.decode(buffer), count, patches.decode(buffer));
        });
    }

    public boolean isEmpty() {
        return item == null || count <= 0 || item.value() == Items.AIR;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item.value();
    }

    public Holder<Item> typeHolder() {
        return isEmpty() ? Items.AIR.builtInRegistryHolder() : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    public <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }

    public <T> T set(DataComponentType<T> type, T value) {
        return this == EMPTY ? null : components.set(type, value);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : components.remove(type);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        // Minecraft falls back to the item_name component, which the item sets by default, before
        // the translated name. This stub skips that component and goes straight from the custom
        // name to the translation key.
        return name != null ? name : Component.translatable(getItem().getDescriptionId());
    }

    public int getUseDuration(LivingEntity user) {
        return getItem().getUseDuration(this, user);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    /** Every item of this set is available whatever the enabled features. */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet features) {
        // Minecraft reports the item as enabled only when the given feature set contains the
        // item's required flags. This stub ignores the argument and accepts any item.
        return true;
    }

    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
                                                     net.minecraft.world.entity.player.Player player,
                                                     net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.asPatch());
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return isSameItem(first, second) && (first.isEmpty() && second.isEmpty()
                || first.getComponents().equals(second.getComponents()));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
