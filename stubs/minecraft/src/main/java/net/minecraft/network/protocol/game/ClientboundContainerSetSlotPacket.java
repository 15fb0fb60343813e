/* Stands in for Minecraft (not its code): one slot of a container changed. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Container id, state id, slot and stack. */
public class ClientboundContainerSetSlotPacket {
    /** Network form: VarInt container id, VarInt state id, short slot, optional stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContainerSetSlotPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                buffer.writeVarInt(packet.stateId);
                buffer.writeShort(packet.slot);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, packet.itemStack);
            }, buffer -> new ClientboundContainerSetSlotPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readShort(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = itemStack;
    }

    public int getContainerId() {
        return containerId;
    }

    /**
     * Unlike Minecraft's, this stub has no getter for the state id.
     */
    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return itemStack;
    }
}
