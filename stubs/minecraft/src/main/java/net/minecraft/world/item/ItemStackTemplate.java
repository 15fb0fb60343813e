/* Stands in for Minecraft (not its code): an immutable description of a non-empty item stack. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Item, count and component patch of a stack that is not empty. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
    /** Data form: as {@link ItemStack#CODEC}. */
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::fromNonEmptyStack,
            ItemStackTemplate::create);
    /** Network form: item id, count, component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = StreamCodec.of((buffer, template) -> {
        ByteBufCodecs.holderRegistry(Registries.ITEM).encode(buffer, template.item);
        buffer.writeVarInt(template.count);
        DataComponentPatch.STREAM_CODEC.encode(buffer, template.components);
    }, buffer -> new ItemStackTemplate(ByteBufCodecs.holderRegistry(Registries.ITEM).decode(buffer), buffer.readVarInt(),
            DataComponentPatch.STREAM_CODEC.decode(buffer)));

    public ItemStack create() {
        return new ItemStack(item, count, components);
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Can't take a template of an empty stack");
        return new ItemStackTemplate(stack.typeHolder(), stack.getCount(), stack.getComponentsPatch());
    }
}
