/* Stands in for PacketEvents (not its code): the packet wrapper base with the protocol's field codecs. */
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.nbt.NBT;
import com.github.retrooper.packetevents.protocol.nbt.TextNbt;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.kyori.adventure.text.Component;

/**
 * A packet body over a netty buffer, with the Minecraft protocol's field codecs. Subclasses decode their
 * fields in {@link #read()} and encode them, in the same order, in {@link #write()}. Wrappers declare no
 * field initialisers: the event constructor reads before subclass initialisers would run.
 */
public class PacketWrapper<T extends PacketWrapper<T>> {

    /** A value's wire codec. */
    public record Codec<V>(Function<PacketWrapper<?>, V> reader, BiConsumer<PacketWrapper<?>, V> writer) {
        public V read(PacketWrapper<?> packet) {
            return reader.apply(packet);
        }

        public void write(PacketWrapper<?> packet, V value) {
            writer.accept(packet, value);
        }
    }

    /** The netty buffer read from or written to. */
    public Object buffer;
    private final PacketTypeCommon packetType;
    private ClientVersion clientVersion;
    private ServerVersion serverVersion;
    private IRegistryHolder registryHolder;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    /** Decodes the event's packet from a duplicate of its buffer and becomes the event's last used wrapper. */
    public PacketWrapper(PacketSendEvent event) {
        this(event.getPacketType());
        User user = event.getUser();
        buffer = ((ByteBuf) event.getByteBuf()).duplicate();
        serverVersion = event.getServerVersion();
        clientVersion = user != null ? user.getClientVersion() : serverVersion.toClientVersion();
        registryHolder = user;
        read();
        event.setLastUsedWrapper(this);
    }

    private static final class Universal extends PacketWrapper<Universal> {
        Universal() {
            super((PacketTypeCommon) null);
        }
    }

    /** A reader and writer over a raw buffer, with no packet type. */
    public static PacketWrapper<?> createUniversalPacketWrapper(Object buffer, ServerVersion version) {
        PacketWrapper<?> wrapper = new Universal();
        wrapper.buffer = buffer;
        wrapper.serverVersion = version;
        wrapper.clientVersion = version.toClientVersion();
        return wrapper;
    }

    /** Decodes this packet's fields from the buffer. */
    public void read() {
    }

    /** Encodes this packet's fields into the buffer. */
    public void write() {
    }

    /**
     * A new frame of this packet for a connection in that state: VarInt packet id, then the body. Client
     * and server versions must be set.
     */
    public ByteBuf encode(ConnectionState state) {
        ByteBuf frame = Unpooled.buffer();
        buffer = frame;
        int id = PacketType.inState(packetType, state).getId(clientVersion);
        if (id < 0) throw new IllegalStateException(packetType + " has no id in " + state);
        writeVarInt(id);
        write();
        return frame;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Object getBuffer() {
        return buffer;
    }

    public void setBuffer(Object buffer) {
        this.buffer = buffer;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public ServerVersion getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(ServerVersion serverVersion) {
        this.serverVersion = serverVersion;
    }

    public IRegistryHolder getRegistryHolder() {
        return registryHolder;
    }

    public void setRegistryHolder(IRegistryHolder registryHolder) {
        this.registryHolder = registryHolder;
    }

    /** The registry the holder synchronised for the fallback's key, else the fallback. */
    public <Z extends MappedEntity> IRegistry<Z> registry(IRegistry<Z> fallback) {
        return registryHolder == null ? fallback : registryHolder.getRegistryOr(fallback, clientVersion);
    }

    private ByteBuf buf() {
        return (ByteBuf) buffer;
    }

    /** A wrapper over another buffer with this one's versions and registries. */
    public PacketWrapper<?> over(Object other) {
        PacketWrapper<?> wrapper = createUniversalPacketWrapper(other, serverVersion);
        wrapper.clientVersion = clientVersion;
        wrapper.registryHolder = registryHolder;
        return wrapper;
    }

    // Numbers.

    public int readVarInt() {
        return ByteBufHelper.readVarInt(buffer);
    }

    public void writeVarInt(int value) {
        ByteBufHelper.writeVarInt(buffer, value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte part = buf().readByte();
            value |= (long) (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
    }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            buf().writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf().writeByte((int) value);
    }

    public byte readByte() {
        return buf().readByte();
    }

    public void writeByte(int value) {
        buf().writeByte(value);
    }

    public short readUnsignedByte() {
        return buf().readUnsignedByte();
    }

    public boolean readBoolean() {
        return buf().readBoolean();
    }

    public void writeBoolean(boolean value) {
        buf().writeBoolean(value);
    }

    public short readShort() {
        return buf().readShort();
    }

    public void writeShort(int value) {
        buf().writeShort(value);
    }

    public int readInt() {
        return buf().readInt();
    }

    public void writeInt(int value) {
        buf().writeInt(value);
    }

    public long readLong() {
        return buf().readLong();
    }

    public void writeLong(long value) {
        buf().writeLong(value);
    }

    public float readFloat() {
        return buf().readFloat();
    }

    public void writeFloat(float value) {
        buf().writeFloat(value);
    }

    public double readDouble() {
        return buf().readDouble();
    }

    public void writeDouble(double value) {
        buf().writeDouble(value);
    }

    /** An angle sent as a byte of 1/256 turns. */
    public float readAngle() {
        return readByte() * 360f / 256f;
    }

    public void writeAngle(float degrees) {
        writeByte((int) Math.floor(degrees * 256f / 360f));
    }

    // Bytes and strings.

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buf().readBytes(bytes);
        return bytes;
    }

    public void writeBytes(byte[] bytes) {
        buf().writeBytes(bytes);
    }

    public byte[] readRemainingBytes() {
        return readBytes(buf().readableBytes());
    }

    /** A VarInt length, then the bytes. */
    public byte[] readByteArray() {
        return readBytes(readVarInt());
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    /** A VarInt count, then the longs. */
    public long[] readLongArray() {
        long[] longs = new long[readVarInt()];
        for (int i = 0; i < longs.length; i++) longs[i] = readLong();
        return longs;
    }

    public void writeLongArray(long[] longs) {
        writeVarInt(longs.length);
        for (long value : longs) writeLong(value);
    }

    /** The bytes the parse consumes, kept whole for fields this stand-in does not model. */
    public byte[] readRaw(Consumer<PacketWrapper<?>> parse) {
        int start = buf().readerIndex();
        parse.accept(this);
        byte[] raw = new byte[buf().readerIndex() - start];
        buf().getBytes(start, raw);
        return raw;
    }

    /** A VarInt byte length, then UTF-8. */
    public String readString() {
        // No length limit is checked here. PacketEvents' readString rejects strings over 32767
        // characters by default.
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public void writeString(String value) {
        // Nor is a length limit enforced on write, unlike PacketEvents' writeString.
        writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    public ResourceLocation readIdentifier() {
        return new ResourceLocation(readString());
    }

    public void writeIdentifier(ResourceLocation identifier) {
        writeString(identifier.toString());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
    }

    // Structured values.

    /** A block position packed into a long: x 26 bits, z 26 bits, y 12 bits. */
    public Vector3i readBlockPosition() {
        long packed = readLong();
        return new Vector3i((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public void writeBlockPosition(Vector3i position) {
        writeLong((position.x & 0x3FFFFFFL) << 38 | (position.z & 0x3FFFFFFL) << 12 | position.y & 0xFFFL);
    }

    public Vector3d readVector3d() {
        return new Vector3d(readDouble(), readDouble(), readDouble());
    }

    public void writeVector3d(Vector3d vector) {
        writeDouble(vector.x);
        writeDouble(vector.y);
        writeDouble(vector.z);
    }

    /**
     * A low-precision vector (velocities): a zero byte for a vector near zero, else three 15-bit
     * components of a scale packed with it into six bytes, plus a VarInt when the scale exceeds 3.
     */
    public Vector3d readLpVec3() {
        int low = readUnsignedByte();
        if (low == 0) return Vector3d.zero();
        int middle = readUnsignedByte();
        long packed = (readInt() & 0xFFFFFFFFL) << 16 | (long) middle << 8 | low;
        long scale = low & 3;
        if ((low & 4) != 0) scale |= (readVarInt() & 0xFFFFFFFFL) << 2;
        return new Vector3d(unpack(packed >> 3) * scale, unpack(packed >> 18) * scale, unpack(packed >> 33) * scale);
    }

    public void writeLpVec3(Vector3d vector) {
        double max = Math.max(Math.abs(vector.x), Math.max(Math.abs(vector.y), Math.abs(vector.z)));
        if (max < 3.051944088384301E-5) {
            writeByte(0);
            return;
        }
        long scale = (long) Math.ceil(max);
        boolean large = (scale & 3) != scale;
        long packed = (large ? scale & 3 | 4 : scale) | pack(vector.x / scale) << 3 | pack(vector.y / scale) << 18
            | pack(vector.z / scale) << 33;
        writeByte((int) packed);
        writeByte((int) (packed >> 8));
        writeInt((int) (packed >> 16));
        if (large) writeVarInt((int) (scale >> 2));
    }

    private static long pack(double value) {
        return Math.round((value * 0.5 + 0.5) * 32766.0);
    }

    private static double unpack(long value) {
        return Math.min(value & 32767, 32766) * 2.0 / 32766.0 - 1.0;
    }

    /** One network NBT tag (nameless root); see {@link NBT}. */
    public Object readNBT() {
        return NBT.read(buf());
    }

    public void writeNBT(Object tag) {
        NBT.write(buf(), tag);
    }

    /** A text component, sent as NBT. */
    public Component readComponent() {
        return TextNbt.read(readNBT());
    }

    public void writeComponent(Component component) {
        writeNBT(TextNbt.write(component));
    }

    /** An item stack that may be empty: VarInt count, then item id and component patch. */
    public ItemStack readItemStack() {
        return ItemStack.read(this, false);
    }

    public void writeItemStack(ItemStack stack) {
        ItemStack.write(this, stack, false);
    }

    /** A registry entry by VarInt network id; null for an unknown id. */
    public <Z extends MappedEntity> Z readMappedEntity(IRegistry<Z> registry) {
        return registry.getById(clientVersion, readVarInt());
    }

    public void writeMappedEntity(MappedEntity entity) {
        int id = entity.getId(clientVersion);
        if (id < 0) throw new IllegalArgumentException(entity.getName() + " has no network id");
        writeVarInt(id);
    }

    /** A VarInt ordinal. */
    public <E extends Enum<E>> E readEnum(E[] values) {
        return values[readVarInt()];
    }

    public void writeEnum(Enum<?> value) {
        writeVarInt(value.ordinal());
    }

    // Containers.

    /** A boolean presence flag, then the value; null when absent. */
    public <V> V readOptional(Function<PacketWrapper<?>, V> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    public <V> void writeOptional(V value, BiConsumer<PacketWrapper<?>, V> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    /** A VarInt count, then the elements. */
    public <C extends Collection<E>, E> C readCollection(IntFunction<C> factory, Function<PacketWrapper<?>, E> reader) {
        int size = readVarInt();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) collection.add(reader.apply(this));
        return collection;
    }

    public <E> List<E> readList(Function<PacketWrapper<?>, E> reader) {
        return readCollection(ArrayList::new, reader);
    }

    public <E> void writeList(Collection<E> list, BiConsumer<PacketWrapper<?>, E> writer) {
        writeVarInt(list.size());
        for (E element : list) writer.accept(this, element);
    }

    /** A VarInt count, then key and value pairs. */
    public <K, V> Map<K, V> readMap(Function<PacketWrapper<?>, K> keyReader, Function<PacketWrapper<?>, V> valueReader) {
        int size = readVarInt();
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) map.put(keyReader.apply(this), valueReader.apply(this));
        return map;
    }

    public <K, V> void writeMap(Map<K, V> map, BiConsumer<PacketWrapper<?>, K> keyWriter, BiConsumer<PacketWrapper<?>, V> valueWriter) {
        writeVarInt(map.size());
        map.forEach((key, value) -> {
            keyWriter.accept(this, key);
            valueWriter.accept(this, value);
        });
    }
}
