/* Stands in for Minecraft (not its code): one slot of the player's inventory. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Network form: VarInt slot, optional stack. */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetPlayerInventoryPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.slot);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, packet.contents);
            }, buffer -> new ClientboundSetPlayerInventoryPacket(buffer.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
}
