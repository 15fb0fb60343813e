/*
 * Models a player's attribute values. The constructor seeds a default base and clamp bounds per
 * attribute, apply replaces bases and modifiers from a server snapshot, sprinting toggles the
 * sprint speed modifier, and value computes the clamped result. Copies share one instance map
 * copy-on-write: copy flags both sides as shared, and write clones the map on the first change and
 * swaps in a fresh copy of the touched Instance. forRespawn rebuilds the defaults, keeping the
 * bases and optionally the modifiers.
 */
package ac.epsilon.player;

import ac.epsilon.session.Client;
import ac.epsilon.sim.Mth;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class Attributes {

    public static final String MOVEMENT_SPEED = "minecraft:movement_speed";
    public static final String SNEAKING_SPEED = "minecraft:sneaking_speed";
    public static final String JUMP_STRENGTH = "minecraft:jump_strength";
    public static final String GRAVITY = "minecraft:gravity";
    public static final String STEP_HEIGHT = "minecraft:step_height";
    public static final String MOVEMENT_EFFICIENCY = "minecraft:movement_efficiency";
    public static final String FRICTION_MODIFIER = "minecraft:friction_modifier";
    public static final String AIR_DRAG_MODIFIER = "minecraft:air_drag_modifier";
    public static final String BOUNCINESS = "minecraft:bounciness";
    public static final String WATER_MOVEMENT_EFFICIENCY = "minecraft:water_movement_efficiency";
    public static final String MINING_EFFICIENCY = "minecraft:mining_efficiency";
    public static final String BLOCK_BREAK_SPEED = "minecraft:block_break_speed";
    public static final String SUBMERGED_MINING_SPEED = "minecraft:submerged_mining_speed";
    public static final String BLOCK_INTERACTION_RANGE = "minecraft:block_interaction_range";
    public static final String MAX_HEALTH = "minecraft:max_health";
    public static final String ENTITY_INTERACTION_RANGE = "minecraft:entity_interaction_range";
    public static final String SCALE = "minecraft:scale";
    public static final String ATTACK_DAMAGE = "minecraft:attack_damage";
    public static final String ATTACK_SPEED = "minecraft:attack_speed";
    public static final String ATTACK_KNOCKBACK = "minecraft:attack_knockback";
    public static final String KNOCKBACK_RESISTANCE = "minecraft:knockback_resistance";
    public static final String SPRINTING_MODIFIER_ID = "minecraft:sprinting";
    /**
     * Applied as MULTIPLY_TOTAL, so a base speed of 0.1 becomes 0.1 × 1.3 = 0.13 while sprinting.
     */
    private static final double SPRINTING_AMOUNT = 0.30000001192092896;

    private static final Id SPRINTING_ID = Id.parse(SPRINTING_MODIFIER_ID);

    /**
     * Keyed by attribute name in constructor order, which values() preserves; the map may be
     * shared with copies while shared is true.
     */
    private Map<String, Instance> instances;
    private final Client client;
    /**
     * True when instances may be referenced by another Attributes, so the next write must clone
     * the map first.
     */
    @EqualsAndHashCode.Exclude
    private boolean shared;
    /**
     * Unmodifiable name-to-value view, built lazily by values() and dropped by every write.
     */
    @EqualsAndHashCode.Exclude
    private Map<String, Double> cachedValues;

    public Attributes(Client client) {
        this.client = client;
        instances = new LinkedHashMap<>();
        instances.put(MOVEMENT_SPEED, new Instance(0.10000000149011612, 0.0, 1024.0));
        instances.put(SNEAKING_SPEED, new Instance(0.3, 0.0, 1.0));
        instances.put(JUMP_STRENGTH, new Instance(0.41999998688697815, 0.0, 32.0));
        instances.put(GRAVITY, new Instance(0.08, -1.0, 1.0));
        instances.put(STEP_HEIGHT, new Instance(0.6, 0.0, 10.0));
        instances.put(MOVEMENT_EFFICIENCY, new Instance(0.0, 0.0, 1.0));
        instances.put(FRICTION_MODIFIER, new Instance(1.0, 0.0, 2048.0));
        instances.put(AIR_DRAG_MODIFIER, new Instance(1.0, 0.0, 2048.0));
        instances.put(BOUNCINESS, new Instance(0.0, 0.0, 1.0));
        instances.put(WATER_MOVEMENT_EFFICIENCY, new Instance(0.0, 0.0, 1.0));
        instances.put(MINING_EFFICIENCY, new Instance(0.0, 0.0, 1024.0));
        instances.put(BLOCK_BREAK_SPEED, new Instance(1.0, 0.0, 1024.0));
        instances.put(SUBMERGED_MINING_SPEED, new Instance(0.2, 0.0, 20.0));
        instances.put(BLOCK_INTERACTION_RANGE, new Instance(4.5, 0.0, 64.0));
        instances.put(MAX_HEALTH, new Instance(20.0, 1.0, 1024.0));
        instances.put(ENTITY_INTERACTION_RANGE, new Instance(3.0, 0.0, 64.0));
        instances.put(SCALE, new Instance(1.0, 0.0625, 16.0));
        instances.put(ATTACK_DAMAGE, new Instance(1.0, 0.0, 2048.0));
        instances.put(ATTACK_SPEED, new Instance(4.0, 0.0, 1024.0));
        instances.put(ATTACK_KNOCKBACK, new Instance(0.0, 0.0, 5.0));
        // Knockback resistance takes its lower clamp bound from the client rather than a fixed
        // value.
        instances.put(KNOCKBACK_RESISTANCE, new Instance(0.0, client.minimumKnockbackResistance(), 1.0));
    }

    /**
     * The name must be one of the constructor's keys; for any other name, get returns null and the
     * call throws NullPointerException.
     */
    public double value(String attribute) {
        return instances.get(attribute).value();
    }

    public Client client() {
        return client;
    }

    public Map<String, Double> values() {
        if (cachedValues == null) {
            Map<String, Double> values = new LinkedHashMap<>();
            instances.forEach((name, instance) -> values.put(name, instance.value()));
            cachedValues = Collections.unmodifiableMap(values);
        }

        return cachedValues;
    }

    /**
     * Shares the map and the cached view and flags both sides, so whichever side writes first
     * clones the map while the other keeps the original.
     */
    private Attributes(Attributes source) {
        client = source.client;
        instances = source.instances;
        cachedValues = source.cachedValues;
        source.shared = true;
        shared = true;
    }

    public Attributes copy() {
        return new Attributes(this);
    }

    /**
     * Every mutation must go through here. It invalidates the cached view, unshares the map if
     * needed, and swaps in a copy of the named Instance whose value cache is empty, so other
     * holders of the old Instance keep their value.
     */
    private Instance write(String name) {
        cachedValues = null;
        if (shared) {
            instances = new LinkedHashMap<>(instances);
            shared = false;
        }
        Instance instance = instances.get(name).copy();
        instances.put(name, instance);
        return instance;
    }

    /**
     * Starts from fresh defaults so cached values and copy-on-write state are not carried over.
     * Each base and created flag is copied, and with keepModifiers the modifiers and per-operation
     * tables are copied into new maps owned by the result.
     */
    public Attributes forRespawn(boolean keepModifiers) {
        Attributes result = new Attributes(client);
        instances.forEach((name, instance) -> {
            Instance copy = result.instances.get(name);
            copy.base = instance.base;
            copy.created = instance.created;
            if (keepModifiers) {
                copy.modifiers.addAll(instance.modifiers);
                instance.byOperation.forEach((operation, modifiers) -> {
                    Modifiers replaced = new Modifiers();
                    replaced.putAll(modifiers);
                    copy.byOperation.put(operation, replaced);
                });
            }
        });
        return result;
    }

    /**
     * Converts the packet's properties into detached records; modifier names without a namespace
     * get the minecraft namespace via Id.parse.
     */
    public static Snapshot snapshot(WrapperPlayServerUpdateAttributes packet) {
        List<Property> properties = new ArrayList<>();
        for (var property : packet.getProperties()) {
            String name = property.getAttribute().getName().toString();
            List<Modifier> modifiers = property.getModifiers().stream().map(m -> new Modifier(Id.parse(m.getName().toString()), m.getAmount(), m.getOperation())).toList();
            properties.add(new Property(name, property.getValue(), modifiers));
        }
        return new Snapshot(properties);
    }

    /**
     * Returns the names whose value may have changed; properties naming attributes not registered
     * in the constructor are skipped.
     */
    public Set<String> apply(Snapshot snapshot) {
        Set<String> dirty = new HashSet<>();
        for (Property property : snapshot.properties) {
            if (!instances.containsKey(property.attribute)) continue;
            Instance instance = write(property.attribute);
            // An attribute is dirty if it was never set, its base differs, or it has modifiers
            // before or after. For example, an already created attribute at base 0.1 with no
            // modifiers on either side that receives base 0.1 is not dirty.
            if (!instance.created || instance.base != property.base || !instance.modifiers.isEmpty() || !property.modifiers.isEmpty())
                dirty.add(property.attribute);
            instance.created = true;
            if (instance.base != property.base) {
                instance.base = property.base;
            }
            // Modifiers are replaced wholesale, including the locally added sprint modifier; a
            // packet that lists one modifier id twice makes add throw IllegalArgumentException.
            instance.removeAll();
            for (Modifier modifier : property.modifiers) {
                instance.add(modifier);
            }
        }
        return dirty;
    }

    /**
     * Removing before adding keeps repeated calls with true from hitting the duplicate check in
     * add.
     */
    public void sprinting(boolean sprinting) {
        Instance speed = write(MOVEMENT_SPEED);
        speed.created = true;
        speed.remove(SPRINTING_ID);
        if (sprinting) {
            speed.add(new Modifier(SPRINTING_ID, SPRINTING_AMOUNT, WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Holds an immutable copy of the properties and can only be built inside Attributes, as
     * snapshot does.
     */
    public static final class Snapshot {
        private final List<Property> properties;

        private Snapshot(List<Property> properties) {
            this.properties = List.copyOf(properties);
        }

        public boolean isEmpty() {
            return properties.isEmpty();
        }

        public List<Property> properties() {
            return properties;
        }
    }

    public record Property(String attribute, double base, List<Modifier> modifiers) {
        public Property {
            modifiers = List.copyOf(modifiers);
        }
    }

    /**
     * Namespaced identifier; equality stays the record's component-wise equals, and hashCode is a
     * fixed 31-based mix of both parts.
     */
    public record Id(String namespace, String path) {
        static Id parse(String id) {
            int separator = id.indexOf(':');
            return separator < 0
                    ? new Id("minecraft", id)
                    : new Id(id.substring(0, separator), id.substring(separator + 1));
        }

        @Override
        public int hashCode() {
            return 31 * namespace.hashCode() + path.hashCode();
        }
    }

    public record Modifier(Id id,
                           double amount,
                           WrapperPlayServerUpdateAttributes.PropertyModifier.Operation operation) {
    }

    /**
     * Per-operation index from modifier id to modifier, kept alongside Instance.modifiers; clone
     * gives an independent table, so Instance.copy can change its maps without touching the
     * original.
     */
    private static final class Modifiers extends Object2ObjectOpenHashMap<Id, Modifier> {
        private static final long serialVersionUID = 1L;

        @Override
        public Modifiers clone() {
            return (Modifiers) super.clone();
        }

        // compares the backing hash tables directly
        @Override
        public boolean equals(Object other) {
            // Equality therefore also depends on table capacity and slot placement, not only on
            // the entries held.
            return other instanceof Modifiers m && (Arrays.equals(key, m.key) && Arrays.equals(value, m.value));
        }

        @Override
        public int hashCode() {
            return 31 * Arrays.hashCode(key) + Arrays.hashCode(value);
        }
    }

    /**
     * One attribute's base, clamp bounds and modifiers; modifiers keeps insertion order for
     * equality and duplicate checks, and byOperation groups them for calculateValue.
     */
    @EqualsAndHashCode
    private static final class Instance {
        private double base;
        /**
         * Set once the server or sprinting has written this attribute; apply uses it to report the
         * first write as dirty.
         */
        private boolean created;
        private final double min, max;
        /**
         * Computed on the first value() call and never cleared; this relies on Attributes.write
         * handing out a fresh copy before any change.
         */
        @EqualsAndHashCode.Exclude
        private Double cachedValue;
        private final List<Modifier> modifiers = new ArrayList<>();
        private final Map<WrapperPlayServerUpdateAttributes.PropertyModifier.Operation, Modifiers>
                byOperation = new EnumMap<>(WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.class);

        Instance(double base, double min, double max) {
            this.base = base;
            this.min = min;
            this.max = max;
        }

        Instance copy() {
            Instance copy = new Instance(base, min, max);
            copy.created = created;
            copy.modifiers.addAll(modifiers);
            byOperation.forEach((operation, entries) -> copy.byOperation.put(operation, entries.clone()));
            return copy;
        }

        /**
         * Rejects a second modifier with the same id, so callers replacing a modifier must remove
         * it first.
         */
        void add(Modifier modifier) {
            if (modifiers.stream().anyMatch(m -> m.id.equals(modifier.id)))
                throw new IllegalArgumentException("duplicate attribute modifier " + modifier.id);
            modifiers.add(modifier);
            byOperation.computeIfAbsent(modifier.operation, unused -> new Modifiers()).put(modifier.id, modifier);
        }

        /**
         * Removes the first modifier with this id from both structures; an unknown id is ignored.
         */
        void remove(Id id) {
            for (int i = 0; i < modifiers.size(); i++) {
                Modifier modifier = modifiers.get(i);
                if (modifier.id.equals(id)) {
                    modifiers.remove(i);
                    byOperation.get(modifier.operation).remove(id);
                    return;
                }
            }
        }

        void removeAll() {
            while (!modifiers.isEmpty()) {
                remove(modifiers.get(0).id);
            }
        }

        Iterable<Modifier> operation(WrapperPlayServerUpdateAttributes.PropertyModifier.Operation operation) {
            Modifiers map = byOperation.get(operation);
            return map == null ? List.of() : map.values();
        }

        double value() {
            if (cachedValue == null) {
                cachedValue = calculateValue();
            }

            return cachedValue;
        }

        /**
         * Additions are summed into the base, each MULTIPLY_BASE adds base times its amount, and
         * each MULTIPLY_TOTAL scales the running result. For example, base 1 with ADDITION 2,
         * MULTIPLY_BASE 0.5 and MULTIPLY_TOTAL 1.0 gives 3, then 4.5, then 9.
         */
        private double calculateValue() {
            double base = this.base;

            for (Modifier m : operation(WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.ADDITION))
                base += m.amount;

            double result = base;

            for (Modifier m : operation(WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.MULTIPLY_BASE))
                result += base * m.amount;

            for (Modifier m : operation(WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.MULTIPLY_TOTAL))
                result *= 1.0 + m.amount;

            // NaN falls back to the lower bound; any other result is clamped, so 9 with a max of 5
            // becomes 5.
            return Double.isNaN(result) ? min : Mth.clamp(result, min, max);
        }
    }
}
