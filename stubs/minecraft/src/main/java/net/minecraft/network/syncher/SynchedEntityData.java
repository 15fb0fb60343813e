/* Stands in for Minecraft (not its code): an entity's synched values. */
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Values indexed by id; each class's ids continue after its superclass's. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** The next id for the class: one past the last id its nearest defining superclass took. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner,
                                                                  EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            Integer last = LAST_ID.get(type);
            if (last != null) {
                id = last + 1;
                break;
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big: " + id);
        LAST_ID.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        return (DataItem<T>) itemsById[accessor.id()];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).getValue();
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!Objects.equals(value, item.getValue())) {
            item.setValue(value);
            entity.onSyncedDataUpdated(accessor);
            item.setDirty(true);
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed values, clearing their dirty marks; null when nothing changed. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item.isDirty()) {
                item.setDirty(false);
                values.add(item.value());
            }
        }
        isDirty = false;
        return values;
    }

    /** Writes received values; a value whose serializer differs from the item's is rejected. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = itemsById[value.id()];
            assign(item, value);
            entity.onSyncedDataUpdated(item.getAccessor());
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        if (!Objects.equals(value.serializer(), item.getAccessor().serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.getAccessor().id());
        }
        item.setValue((T) value.value());
    }

    /** One synched value. */
    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    /** A value as sent: id, serializer, value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public void write(RegistryFriendlyByteBuf buffer) {
            int serializerId = EntityDataSerializers.getSerializedId(serializer);
            // Minecraft throws Netty's EncoderException here rather than IllegalStateException.
            if (serializerId < 0) throw new IllegalStateException("Unknown serializer type " + serializer);
            buffer.writeByte(id);
            buffer.writeVarInt(serializerId);
            serializer.codec().encode(buffer, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buffer, int id) {
            int serializerId = buffer.readVarInt();
            EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(serializerId);
            // Minecraft throws Netty's DecoderException here rather than IllegalArgumentException.
            if (serializer == null) throw new IllegalArgumentException("Unknown serializer type " + serializerId);
            return read(buffer, id, serializer);
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buffer, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buffer));
        }
    }

    /** Collects the default value of every id before the data is built. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        /**
         * Minecraft rejects a second definition of the same id and a serializer that has no
         * network id. This stub checks neither, so a repeated id silently replaces the earlier
         * default.
         */
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            DataItem<?>[] array = new DataItem<?>[items.size()];
            for (int id = 0; id < array.length; id++) {
                array[id] = items.get(id);
                if (array[id] == null) throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + id);
            }
            return new SynchedEntityData(entity, array);
        }
    }
}
