/* Stands in for Minecraft (not its code): an entity's equipment changed. */
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Network form: VarInt entity id, then (slot byte, optional stack) pairs; the slot byte's top bit
 * says another pair follows.
 */
public class ClientboundSetEquipmentPacket {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEquipmentPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.entity);
                for (int i = 0; i < packet.slots.size(); i++) {
                    Pair<EquipmentSlot, ItemStack> slot = packet.slots.get(i);
                    buffer.writeByte(slot.getFirst().ordinal() | (i < packet.slots.size() - 1 ? 0x80 : 0));
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, slot.getSecond());
                }
            }, buffer -> {
                int entity = buffer.readVarInt();
                List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
                int next;
                do {
                    next = buffer.readByte();
                    slots.add(Pair.of(EquipmentSlot.values()[next & 0x7F], ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
                } while ((next & 0x80) != 0);
                return new ClientboundSetEquipmentPacket(entity, slots);
            });
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = List.copyOf(slots);
    }

    public int getEntity() {
        return entity;
    }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() {
        return slots;
    }
}
