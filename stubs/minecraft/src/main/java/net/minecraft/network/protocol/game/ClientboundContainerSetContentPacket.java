/* Stands in for Minecraft (not its code): all slots of a container. */
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Network form: VarInt container id, VarInt state id, counted optional stacks, the carried optional stack. */
public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContainerSetContentPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                buffer.writeVarInt(packet.stateId);
                ByteBufCodecs.<RegistryFriendlyByteBuf, ItemStack>list(ItemStack.OPTIONAL_STREAM_CODEC).encode(buffer, packet.items);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, packet.carriedItem);
            }, buffer -> new ClientboundContainerSetContentPacket(buffer.readVarInt(), buffer.readVarInt(),
                    ByteBufCodecs.<RegistryFriendlyByteBuf, ItemStack>list(ItemStack.OPTIONAL_STREAM_CODEC).decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
}
