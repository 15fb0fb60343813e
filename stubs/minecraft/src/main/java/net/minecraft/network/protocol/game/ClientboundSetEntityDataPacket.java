/* Stands in for Minecraft (not its code): changed synched values of an entity. */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.SynchedEntityData;

/** Network form: VarInt entity id, then (id byte, VarInt serializer id, value) items ended by 0xFF. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.id);
                for (SynchedEntityData.DataValue<?> value : packet.packedItems) value.write(buffer);
                buffer.writeByte(0xFF);
            }, buffer -> {
                int id = buffer.readVarInt();
                List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
                for (int index; (index = buffer.readUnsignedByte()) != 0xFF; ) {
                    values.add(SynchedEntityData.DataValue.read(buffer, index));
                }
                return new ClientboundSetEntityDataPacket(id, values);
            });
}
