/* Stands in for PacketEvents (not its code): one entity data value. */
package com.github.retrooper.packetevents.protocol.entity.data;

import java.util.Objects;

/** One entity data slot: its index, its serializer type and its value. */
public final class EntityData<T> {

    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public EntityDataType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EntityData<?> data && index == data.index && type == data.type
            && Objects.deepEquals(value, data.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, type);
    }

    @Override
    public String toString() {
        return index + ":" + type + "=" + value;
    }
}
