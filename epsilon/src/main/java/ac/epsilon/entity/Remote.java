/*
 * Holds the tracked state of one remote entity (movement, rotation, interpolation, pose, health,
 * equipment, item use, effects and swing animation) as public mutable fields, and duplicates it
 * through copy. The duplicate gets its own Attributes via attributes.copy(), its own Lerp and its
 * own equipment map. It shares the Vec3, metadata and effects references. Every Item goes through
 * the supplied Item.Copies. Equality covers all fields plus usedItemReferences, so two states are
 * equal only if their used item also sits in the same equipment slots by identity.
 */
package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.player.Attributes;
import ac.epsilon.session.Client;
import ac.epsilon.sim.Vec3;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import lombok.EqualsAndHashCode;

/**
 * A tracked remote entity and its mutable state.
 */
@EqualsAndHashCode
public final class Remote {
    public final int id;
    public final UUID uuid;
    public final String name;

    public Entities.Info info;
    /**
     * All four vectors start out as the same zero-vector instance, and motionTarget below reuses
     * it too.
     */
    public Vec3 position = new Vec3(0, 0, 0), oldPosition = position, packetPosition = position, velocity = position;
    public float yaw, pitch, oldYaw, oldPitch, headYaw, headTarget;
    public int headSteps, motionSteps;
    public Vec3 motionTarget = position;
    public Lerp lerp = new Lerp();
    public byte flags;
    public Entities.Metadata metadata;
    public String pose = "STANDING";
    public float health = 20;
    public Long bed;
    public boolean onGround, onGroundNoBlocks, noPhysics = true, firstTick = true;
    public float dimensionsScale = 1;
    public boolean scaleChanged, maxHealthChanged;
    public Attributes attributes;

    public Map<EquipmentSlot, Item> equipment = new EnumMap<>(EquipmentSlot.class);
    public boolean usingItem;
    public Item usedItem = Item.EMPTY;
    public int useRemaining;
    /**
     * Starts as an immutable empty map, so callers replace the map instead of adding to it.
     */
    public Map<String, EffectInstance> effects = Map.of();
    public boolean swinging;
    public String swingHand;
    public int swingTime;
    public float attackAnimation;
    /**
     * The initializer is Integer.MIN_VALUE widened to long, not Long.MIN_VALUE.
     */
    public long kineticFeedbackTime = Integer.MIN_VALUE;

    // Bitmask of the equipment slots that hold the very instance currently being used.
    @EqualsAndHashCode.Include
    private int usedItemReferences() {
        // Item.EMPTY is compared by identity and yields 0, so an idle state does not depend on
        // where empty items sit.
        if (usedItem == Item.EMPTY) return 0;
        int slots = 0;
        for (var entry : equipment.entrySet()) {
            // Slots are matched by identity, not equals. Example: usedItem held in the slots with
            // ordinals 0 and 2 gives 0b101 = 5.
            if (entry.getValue() == usedItem) slots |= 1 << entry.getKey().ordinal();
        }
        return slots;
    }

    /**
     * Rewrites the equipment and usedItem in place through the same Copies. If items.copy maps one
     * input to one output, the slot aliasing recorded by usedItemReferences survives the rebind.
     */
    void rebindItems(Item.Copies items) {
        equipment.replaceAll((slot, item) -> items.copy(item));
        usedItem = items.copy(usedItem);
    }

    @EqualsAndHashCode
    public static final class Lerp {
        public int steps;
        public Vec3 target = new Vec3(0, 0, 0);
        public float yaw, pitch, previousYaw, previousPitch;
        public Vec3 previous;

        /**
         * The target and previous vectors are shared with the source, not duplicated.
         */
        private Lerp copy() {
            var copy = new Lerp();
            copy.steps = steps;
            copy.target = target;
            copy.yaw = yaw;
            copy.pitch = pitch;
            copy.previous = previous;
            copy.previousYaw = previousYaw;
            copy.previousPitch = previousPitch;
            return copy;
        }
    }

    /**
     * Constructs a state for the entity identified by {@code id}.
     *
     * @param uuid entity identifier
     * @param name display name
     * @param owner client used to create the attributes
     */
    public Remote(int id, UUID uuid, String name, Client owner) {
        // Builds fresh Attributes from the owner. The private constructor below takes a ready
        // instance so copy can pass attributes.copy().
        this(id, uuid, name, new Attributes(owner));
    }

    private Remote(int id, UUID uuid, String name, Attributes attributes) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * Duplicates this state, copying held items through {@code items}.
     *
     * @return duplicate instance
     */
    public Remote copy(Item.Copies items) {
        var copy = new Remote(id, uuid, name, attributes.copy());
        copy.position = position;
        copy.oldPosition = oldPosition;
        copy.packetPosition = packetPosition;
        copy.velocity = velocity;
        copy.yaw = yaw;
        copy.pitch = pitch;
        copy.oldYaw = oldYaw;
        copy.oldPitch = oldPitch;
        copy.headYaw = headYaw;
        copy.headTarget = headTarget;
        copy.headSteps = headSteps;
        copy.motionTarget = motionTarget;
        copy.motionSteps = motionSteps;
        copy.lerp = lerp.copy();
        copy.flags = flags;
        copy.metadata = metadata;
        copy.pose = pose;
        copy.health = health;
        copy.bed = bed;
        copy.onGround = onGround;
        copy.onGroundNoBlocks = onGroundNoBlocks;
        copy.supportingBlock = supportingBlock;
        copy.noPhysics = noPhysics;
        copy.firstTick = firstTick;
        copy.dimensionsScale = dimensionsScale;
        copy.scaleChanged = scaleChanged;
        copy.maxHealthChanged = maxHealthChanged;
        copy.usingItem = usingItem;
        // usedItem and the equipment go through the same items object, so a used item that aliases
        // an equipped one can stay aliased in the copy.
        copy.usedItem = items.copy(usedItem);
        copy.useRemaining = useRemaining;
        copy.effects = effects;
        copy.swinging = swinging;
        copy.swingHand = swingHand;
        copy.swingTime = swingTime;
        copy.attackAnimation = attackAnimation;
        copy.kineticFeedbackTime = kineticFeedbackTime;
        // The copy starts with its own empty EnumMap, so each slot is filled here rather than
        // sharing this map.
        equipment.forEach((slot, item) -> copy.equipment.put(slot, items.copy(item)));
        return copy;
    }

    /**
     * Declared after the methods, yet copy still transfers it along with the other fields.
     */
    public Long supportingBlock;
}
