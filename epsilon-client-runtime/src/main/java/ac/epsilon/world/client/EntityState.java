/*
 * Reads and writes private state of Entity, SynchedEntityData, AttributeMap and Entity$Movement
 * through handles resolved while the class initializes, so a missing member fails class loading
 * with ExceptionInInitializerError. ground, riding and cachedDimensions write fields directly
 * rather than through the entity's own setters. Metadata moves between live data items and
 * Entities.Metadata byte payloads through the set-entity-data packet codec. metadataSnapshot
 * encodes every item, receiveMetadata assigns decoded values, and restoreMetadata writes them
 * straight into the items. movements converts the entity's queued per-tick movements to and from
 * Body.Movement lists.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.sim.Body;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.Unpooled;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.phys.Vec3;

/// Reflective access to Entity internals.
final class EntityState {
	/**
	 * Each handle reaches a private field by exact name and type, so a renamed or retyped field
	 * stops this class from loading.
	 */
	private static final VarHandle ON_GROUND = field(Entity.class, "onGround", boolean.class);
	private static final VarHandle NO_SUPPORT = field(Entity.class, "onGroundNoBlocks", boolean.class);
	private static final VarHandle DIMENSIONS = field(Entity.class, "dimensions", EntityDimensions.class);
	private static final VarHandle EYE_HEIGHT = field(Entity.class, "eyeHeight", float.class);
	private static final VarHandle VEHICLE = field(Entity.class, "vehicle", Entity.class);
	private static final VarHandle PASSENGERS = field(Entity.class, "passengers", ImmutableList.class);
	private static final VarHandle BOARDING_COOLDOWN = field(Entity.class, "boardingCooldown", int.class);
	private static final VarHandle POSITION = field(Entity.class, "position", Vec3.class);
	private static final VarHandle DATA = field(SynchedEntityData.class, "itemsById", SynchedEntityData.DataItem[].class);
	private static final VarHandle INSTANCES = field(AttributeMap.class, "attributes", Map.class);
	private static final VarHandle MOVEMENTS = field(Entity.class, "movementThisTick", ArrayDeque.class);
	/**
	 * Entity$Movement is loaded by name, and its constructor and accessors are bound through the
	 * handles below.
	 */
	private static final Class<?> MOVEMENT = movementClass();
	private static final MethodHandle NEW_MOVEMENT = movementHandle(
		lookup -> lookup.findConstructor(EntityState.MOVEMENT, MethodType.methodType(
			void.class, Vec3.class, Vec3.class, Optional.class)));
	private static final MethodHandle MOVEMENT_FROM = movementHandle(
		lookup -> lookup.findVirtual(EntityState.MOVEMENT, "from", MethodType.methodType(Vec3.class)));
	private static final MethodHandle MOVEMENT_TO = movementHandle(
		lookup -> lookup.findVirtual(EntityState.MOVEMENT, "to", MethodType.methodType(Vec3.class)));
	private static final MethodHandle MOVEMENT_DELTA = movementHandle(lookup -> lookup.findVirtual(
		EntityState.MOVEMENT, "axisDependentOriginalMovement", MethodType.methodType(Optional.class)));
	/**
	 * HEALTH and BED are read from LivingEntity, FLAGS and POSE from Entity. Each holds the
	 * accessor object stored in that static field.
	 */
	private static final EntityDataAccessor<Float> HEALTH = accessor("DATA_HEALTH_ID");
	private static final EntityDataAccessor<Byte> FLAGS = accessor(Entity.class, "DATA_SHARED_FLAGS_ID");
	private static final EntityDataAccessor<Pose> POSE = accessor(Entity.class, "DATA_POSE");
	private static final EntityDataAccessor<Optional<BlockPos>> BED = accessor("SLEEPING_POS_ID");
	/**
	 * Maps each registered attribute name to its holder. toUnmodifiableMap throws if two holders
	 * share a name.
	 */
	private static final Map<String, Holder<Attribute>> ATTRIBUTES = BuiltInRegistries.ATTRIBUTE.listElements()
		.collect(Collectors.toUnmodifiableMap(Holder::getRegisteredName, holder -> holder));

	private EntityState() {
	}

	/**
	 * Returns null for a name not in the registry.
	 */
	static Holder<Attribute> attribute(String type) {
		return ATTRIBUTES.get(type);
	}

	@SuppressWarnings("unchecked")
	static AttributeInstance attribute(AttributeMap attributes, String type, double base) {
		// Returns an existing instance; otherwise creates one unless the map already reports this base value.
		Holder<Attribute> holder = EntityState.attribute(type);
		if (holder == null) return null;
		// Reading the backing map directly finds an existing instance without calling getInstance.
		// Example: with no instance, hasAttribute true and getBaseValue 0.1, a base of 0.1 returns
		// null, while 0.2 returns getInstance's result.
		AttributeInstance existing = ((Map<Holder<Attribute>, AttributeInstance>) INSTANCES.get(attributes)).get(holder);
		if (existing != null) return existing;
		if (!attributes.hasAttribute(holder) || base != attributes.getBaseValue(holder)) {
			return attributes.getInstance(holder);
		}
		return null;
	}

	/**
	 * Writes both ground flags and the supporting block without calling setOnGround.
	 */
	static void ground(Entity entity, boolean onGround, boolean noBlocks, Optional<BlockPos> support) {
		ON_GROUND.set(entity, onGround);
		NO_SUPPORT.set(entity, noBlocks);
		entity.mainSupportingBlockPos = support;
	}

	static boolean noSupport(Entity entity) {
		return (boolean) NO_SUPPORT.get(entity);
	}

	static int boardingCooldown(Entity entity) {
		return (int) BOARDING_COOLDOWN.get(entity);
	}

	static void boardingCooldown(Entity entity, int cooldown) {
		BOARDING_COOLDOWN.set(entity, cooldown);
	}

	static void rawPosition(Entity entity, Vec3 position) {
		rawPosition(entity, position.x, position.y, position.z);
	}

	static void rawPosition(Entity entity, double x, double y, double z) {
		// If setPosRaw left the position object untouched although the coordinates differ,
		// the field is written directly.
		Vec3 position = entity.position();
		entity.setPosRaw(x, y, z);
		// The identity check detects an untouched object. Raw bits make 0.0 versus -0.0 count as a
		// difference.
		if (entity.position() == position && (Double.doubleToRawLongBits(position.x) != Double.doubleToRawLongBits(x)
			|| Double.doubleToRawLongBits(position.y) != Double.doubleToRawLongBits(y)
			|| Double.doubleToRawLongBits(position.z) != Double.doubleToRawLongBits(z))) {
			POSITION.set(entity, new Vec3(x, y, z));
		}
	}

	/**
	 * Only this entity's two fields change: the vehicle's passenger list and each passenger's
	 * vehicle field are left as they are. ImmutableList.copyOf rejects null elements.
	 */
	static void riding(Entity entity, Entity vehicle, List<Entity> passengers) {
		VEHICLE.set(entity, vehicle);
		PASSENGERS.set(entity, ImmutableList.copyOf(passengers));
	}

	/**
	 * The dimensions are stored before the box is built from the current position, so the box uses
	 * the new size at the same place.
	 */
	static void dimensions(Entity entity, EntityDimensions dimensions) {
		cachedDimensions(entity, dimensions);
		entity.setBoundingBox(dimensions.makeBoundingBox(entity.position()));
	}

	static EntityDimensions dimensions(Entity entity) {
		return (EntityDimensions) DIMENSIONS.get(entity);
	}

	/**
	 * Eye height is taken from the same dimensions, so the two cached fields stay in step.
	 */
	static void cachedDimensions(Entity entity, EntityDimensions dimensions) {
		DIMENSIONS.set(entity, dimensions);
		EYE_HEIGHT.set(entity, dimensions.eyeHeight());
	}

	static void health(Entity entity, float health) {
		metadata(entity, HEALTH, health);
	}

	static void bed(Entity entity, Optional<BlockPos> bed) {
		metadata(entity, BED, bed);
	}

	@SuppressWarnings("unchecked")
	static <T> void metadata(Entity entity, EntityDataAccessor<T> accessor, T value) {
		SynchedEntityData data = entity.getEntityData();
		SynchedEntityData.DataItem<T>[] items = (SynchedEntityData.DataItem<T>[]) DATA.get(data);
		items[accessor.id()].setValue(value);
	}

	static void receiveMetadata(Entity entity, Entities.Metadata packet) {
		receiveMetadata(entity.getEntityData(), entity.registryAccess(), packet);
	}

	static void receiveMetadata(Entity entity, Entities.Data packet) {
		// A full metadata payload takes precedence. Otherwise only Flags and Pose values are
		// applied, one assignValues call each, and other value kinds are ignored. Pose names go
		// through Pose.valueOf, so an unknown name throws.
		if (packet.metadata() != null) {
			receiveMetadata(entity, packet.metadata());
			return;
		}
		for (Entities.Value value : packet.values()) {
			switch (value) {
				case Entities.Flags flags -> entity.getEntityData().assignValues(List.of(new SynchedEntityData.DataValue<>(
					EntityState.FLAGS.id(), EntityState.FLAGS.serializer(), flags.flags())));
				case Entities.Pose pose -> entity.getEntityData().assignValues(List.of(new SynchedEntityData.DataValue<>(
					EntityState.POSE.id(), EntityState.POSE.serializer(), Pose.valueOf(pose.pose()))));
				default -> {
				}
			}
		}
	}

	static void receiveMetadata(SynchedEntityData data, RegistryAccess registryAccess, Entities.Metadata packet) {
		data.assignValues(readMetadata(registryAccess, packet));
	}

	static void restoreMetadata(Entity entity, Entities.Metadata metadata) {
		restoreMetadata(entity.getEntityData(), entity.registryAccess(), metadata);
	}

	static void restoreMetadata(SynchedEntityData data, RegistryAccess registryAccess, Entities.Metadata metadata) {
		// A null snapshot leaves the data unchanged.
		if (metadata == null) return;
		SynchedEntityData.DataItem<?>[] items = (SynchedEntityData.DataItem<?>[]) DATA.get(data);
		// Values are set directly on the items rather than through assignValues.
		for (SynchedEntityData.DataValue<?> value : readMetadata(registryAccess, metadata)) {
			// value.id() indexes the items directly. If a serializer mismatch throws, the values
			// written before it stay written.
			restoreMetadata(items[value.id()], value);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void restoreMetadata(SynchedEntityData.DataItem<T> item,
									SynchedEntityData.DataValue<?> value) {
		if (!item.getAccessor().serializer().equals(value.serializer())) {
			throw new IllegalArgumentException("entity metadata snapshot has a different serializer");
		}
		item.setValue((T) value.value());
	}

	static Entities.Metadata metadataSnapshot(Entity entity, Entities.Metadata previous) {
		return metadataSnapshot(entity.getEntityData(), entity.registryAccess(), entity.getId(), previous);
	}

	/**
	 * All items are encoded as one set-entity-data packet for this id. When the result equals
	 * previous, previous is returned, so unchanged metadata keeps the earlier object.
	 */
	static Entities.Metadata metadataSnapshot(SynchedEntityData data, RegistryAccess registryAccess,
							  int id, Entities.Metadata previous) {
		SynchedEntityData.DataItem<?>[] items = (SynchedEntityData.DataItem<?>[]) DATA.get(data);
		List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(items.length);
		for (SynchedEntityData.DataItem<?> item : items) values.add(item.value());
		// The heap buffer is released in finally, even when encoding fails.
		RegistryFriendlyByteBuf encoded = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
		try {
			ClientboundSetEntityDataPacket.STREAM_CODEC.encode(encoded,
				new ClientboundSetEntityDataPacket(id, values));
			byte[] payload = new byte[encoded.readableBytes()];
			encoded.readBytes(payload);
			Entities.Metadata snapshot = new Entities.Metadata(payload);
			return snapshot.equals(previous) ? previous : snapshot;
		} finally {
			encoded.release();
		}
	}

	/**
	 * Decoding must consume the whole payload, and leftover bytes throw IllegalArgumentException.
	 * The decoded entity id is dropped; only the values are returned.
	 */
	private static List<SynchedEntityData.DataValue<?>> readMetadata(RegistryAccess registryAccess,
															 Entities.Metadata packet) {
		RegistryFriendlyByteBuf bytes = new RegistryFriendlyByteBuf(
			Unpooled.wrappedBuffer(packet.payload()), registryAccess);
		try {
			ClientboundSetEntityDataPacket update = ClientboundSetEntityDataPacket.STREAM_CODEC.decode(bytes);
			if (bytes.isReadable()) throw new IllegalArgumentException("trailing entity metadata bytes");
			return update.packedItems();
		} finally {
			bytes.release();
		}
	}

	/**
	 * The queue is cleared first, so if a constructor call fails partway, only the movements added
	 * before it remain. Any failure is rethrown as IllegalStateException, and a null delta becomes
	 * an empty Optional.
	 */
	static void movements(Entity entity, List<Body.Movement> movements) {
		ArrayDeque<Object> deque = (ArrayDeque<Object>) MOVEMENTS.get(entity);
		deque.clear();
		try {
			for (Body.Movement movement : movements) {
				Optional<Vec3> delta = Optional.ofNullable(movement.delta()).map(RemoteActor::vector);
				deque.add(NEW_MOVEMENT.invoke(
					RemoteActor.vector(movement.from()), RemoteActor.vector(movement.to()), delta));
			}
		} catch (Throwable failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * An empty queue returns a shared empty list. Otherwise each entry's from, to and optional
	 * original movement are read through the handles, with an absent movement becoming null, and
	 * an unmodifiable copy is returned.
	 */
	static List<Body.Movement> movements(Entity entity) {
		ArrayDeque<Object> deque = (ArrayDeque<Object>) MOVEMENTS.get(entity);
		if (deque.isEmpty()) return List.of();
		List<Body.Movement> movements = new ArrayList<>();
		try {
			for (Object movement : deque) {
				Vec3 delta = (Vec3) ((Optional<?>) MOVEMENT_DELTA.invoke(movement)).orElse(null);
				movements.add(new Body.Movement(
					RemoteActor.vector((Vec3) MOVEMENT_FROM.invoke(movement)),
					RemoteActor.vector((Vec3) MOVEMENT_TO.invoke(movement)),
					delta == null ? null : RemoteActor.vector(delta)));
			}
		} catch (Throwable failure) {
			throw new IllegalStateException(failure);
		}
		return List.copyOf(movements);
	}

	private static Class<?> movementClass() {
		try {
			return Class.forName("net.minecraft.world.entity.Entity$Movement");
		} catch (ClassNotFoundException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	/**
	 * Lets the handle lambdas above throw checked reflective exceptions.
	 */
	private interface Resolver {
		MethodHandle resolve(MethodHandles.Lookup lookup) throws ReflectiveOperationException;
	}

	/**
	 * privateLookupIn on Entity$Movement lets the handles reach its non-public members.
	 */
	private static MethodHandle movementHandle(Resolver resolver) {
		try {
			return resolver.resolve(MethodHandles.privateLookupIn(MOVEMENT, MethodHandles.lookup()));
		} catch (ReflectiveOperationException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	/**
	 * Package-private so that EntityShapes resolves its handle the same way. A missing field
	 * during class initialization surfaces as ExceptionInInitializerError.
	 */
	static VarHandle field(Class<?> owner, String field, Class<?> type) {
		try {
			return MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
				.findVarHandle(owner, field, type);
		} catch (ReflectiveOperationException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> EntityDataAccessor<T> accessor(String field) {
		return accessor(LivingEntity.class, field);
	}

	@SuppressWarnings("unchecked")
	private static <T> EntityDataAccessor<T> accessor(Class<?> owner, String field) {
		try {
			Field reflected = owner.getDeclaredField(field);
			reflected.setAccessible(true);
			return (EntityDataAccessor<T>) reflected.get(null);
		} catch (ReflectiveOperationException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}
}
