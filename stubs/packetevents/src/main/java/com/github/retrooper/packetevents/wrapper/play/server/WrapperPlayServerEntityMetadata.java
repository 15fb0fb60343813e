/* Stands in for PacketEvents (not its code): an entity's data values. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataType;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;

/** The entity id (VarInt), then (index byte, serializer VarInt, value) entries ended by index 0xFF. */
@Getter
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    private int entityId;
    private List<EntityData<?>> entityMetadata;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        entityMetadata = new ArrayList<>();
        for (int index; (index = readUnsignedByte()) != 0xFF; ) {
            EntityDataType<?> type = readMappedEntity(EntityDataTypes.getRegistry());
            if (type == null) throw new IllegalArgumentException("unknown entity data serializer");
            entityMetadata.add(entry(index, type));
        }
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        for (EntityData<?> data : entityMetadata) write(data);
        writeByte(0xFF);
    }

    private <T> EntityData<T> entry(int index, EntityDataType<T> type) {
        return new EntityData<>(index, type, type.read(this));
    }

    private <T> void write(EntityData<T> data) {
        writeByte(data.getIndex());
        writeMappedEntity(data.getType());
        data.getType().write(this, data.getValue());
    }
}
