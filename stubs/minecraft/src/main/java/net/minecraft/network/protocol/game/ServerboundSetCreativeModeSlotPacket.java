/* Stands in for Minecraft (not its code): a creative player setting a slot. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Network form: short slot, optional stack with length-prefixed component values. */
public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetCreativeModeSlotPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeShort(packet.slotNum);
                ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.encode(buffer, packet.itemStack);
            }, buffer -> new ServerboundSetCreativeModeSlotPacket(buffer.readShort(),
                    ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.decode(buffer)));
}
