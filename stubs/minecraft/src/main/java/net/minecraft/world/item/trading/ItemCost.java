/* Stands in for Minecraft (not its code): what a trade asks for. */
package net.minecraft.world.item.trading;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item, a count and the exact components the offered stack must have. */
public record ItemCost(Holder<Item> item, int count, List<TypedDataComponent<?>> components) {
    /** Network form: item id, count, then the components as (kind id, value) pairs. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemCost> STREAM_CODEC = StreamCodec.of((buffer, cost) -> {
        ByteBufCodecs.holderRegistry(Registries.ITEM).encode(buffer, cost.item);
        buffer.writeVarInt(cost.count);
        ByteBufCodecs.<RegistryFriendlyByteBuf, TypedDataComponent<?>>list(TypedDataComponent.STREAM_CODEC)
                .encode(buffer, cost.components);
    }, buffer -> new ItemCost(ByteBufCodecs.holderRegistry(Registries.ITEM).decode(buffer), buffer.readVarInt(),
            ByteBufCodecs.<RegistryFriendlyByteBuf, TypedDataComponent<?>>list(TypedDataComponent.STREAM_CODEC).decode(buffer)));

    public ItemCost {
        components = List.copyOf(components);
    }

    /** The stack the cost describes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ItemStack itemStack() {
        ItemStack stack = new ItemStack(item, count, DataComponentPatch.EMPTY);
        for (TypedDataComponent component : components) stack.set(component.type(), component.value());
        return stack;
    }
}
