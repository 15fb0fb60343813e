/*
 * Captures and restores the full internal state of a native AttributeMap so it can later be put
 * back exactly. Private fields of AttributeMap, AttributeInstance and fastutil's
 * Object2ObjectOpenHashMap are read and written through VarHandles from EntityState.field.
 * snapshot builds an immutable Snapshot made of per-attribute Instance records plus the pending
 * update and sync sets, and it reuses the previous snapshot when nothing differs. restore writes a
 * Snapshot back into a map that holds the same supplier object. receive applies a server attribute
 * packet through the public AttributeInstance API instead.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.EntityAttributes;
import ac.epsilon.player.Attributes;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

final class NativeAttributes {
    /**
     * Backing map from attribute holder to instance; restore clears it and then relies on
     * getInstance to refill it.
     */
    private static final VarHandle INSTANCES = EntityState.field(
        AttributeMap.class,
        "attributes",
        Map.class
    );
    /**
     * Compared by reference: a snapshot only matches, or can only be restored into, a map holding
     * the very same supplier object.
     */
    private static final VarHandle SUPPLIER = EntityState.field(
        AttributeMap.class,
        "supplier",
        AttributeSupplier.class
    );
    /**
     * Raw AttributeInstance fields, written directly so the captured base, cached value and dirty
     * flag go back exactly as they were, without passing through the instance's setters.
     */
    private static final VarHandle BASE = EntityState.field(
        AttributeInstance.class,
        "baseValue",
        double.class
    );
    private static final VarHandle DIRTY = EntityState.field(
        AttributeInstance.class,
        "dirty",
        boolean.class
    );
    private static final VarHandle CACHED = EntityState.field(
        AttributeInstance.class,
        "cachedValue",
        double.class
    );
    private static final VarHandle MODIFIERS = EntityState.field(
        AttributeInstance.class,
        "modifierById",
        Map.class
    );
    private static final VarHandle PERMANENT = EntityState.field(
        AttributeInstance.class,
        "permanentModifiers",
        Map.class
    );
    private static final VarHandle OPERATIONS = EntityState.field(
        AttributeInstance.class,
        "modifiersByOperation",
        Map.class
    );
    /**
     * Internal arrays and sizing fields of the fastutil map; Table compares them, so a match means
     * the same slot layout and not only equal contents.
     */
    private static final VarHandle KEYS = EntityState.field(
        Object2ObjectOpenHashMap.class,
        "key",
        Object[].class
    );
    private static final VarHandle VALUES = EntityState.field(
        Object2ObjectOpenHashMap.class,
        "value",
        Object[].class
    );
    private static final VarHandle MINIMUM = EntityState.field(
        Object2ObjectOpenHashMap.class,
        "minN",
        int.class
    );
    private static final VarHandle LOAD = EntityState.field(
        Object2ObjectOpenHashMap.class,
        "f",
        float.class
    );

    private NativeAttributes() {
    }

    /**
     * Returns previous unchanged when it is a Snapshot that still matches the live map field for
     * field, so an unchanged map keeps the same snapshot object across calls; any other previous,
     * including null, gets a fresh capture.
     */
    static EntityAttributes snapshot(
        AttributeMap source,
        EntityAttributes previous
    ) {
        if (previous instanceof Snapshot snapshot && snapshot.matches(source)) {
            return previous;
        }
        return new Snapshot(source);
    }

    /**
     * Throws IllegalArgumentException when value is not a Snapshot from this class or was taken
     * from a map with a different supplier object.
     */
    static void restore(AttributeMap target, EntityAttributes value) {
        if (
            !(
                value instanceof Snapshot snapshot &&
                SUPPLIER.get(target) == snapshot.supplier
            )
        ) {
            throw new IllegalArgumentException(
                "attribute snapshot belongs to a different native supplier"
            );
        }
        var instances = instances(target);
        // Clearing first drops instances that were added after the capture. Each saved attribute
        // is then fetched through getInstance, which must place it back into this same map,
        // because restorePending looks instances up there.
        instances.clear();
        for (var entry : snapshot.instances.entrySet()) {
            var instance = target.getInstance(entry.getKey());
            if (instance == null) {
                throw new IllegalStateException(
                    "snapshot attribute is absent from its supplier"
                );
            }
            entry.getValue().restore(instance);
        }
        // Pending sets are rebuilt only after every instance is restored, since they must hold the
        // instance objects now in the map and not those that were removed by the clear.
        restorePending(
            target.getAttributesToUpdate(),
            snapshot.pendingUpdate,
            instances
        );
        restorePending(
            target.getAttributesToSync(),
            snapshot.pendingSync,
            instances
        );
    }

    /**
     * Properties whose attribute cannot be resolved, or which the map has no instance for, are
     * skipped silently; the rest are overwritten from the packet.
     */
    static void receive(AttributeMap target, Attributes.Snapshot packet) {
        for (var property : packet.properties()) {
            var attribute = EntityState.attribute(property.attribute());
            if (attribute == null) {
                continue;
            }
            var instance = target.getInstance(attribute);
            if (instance == null) {
                continue;
            }
            instance.setBaseValue(property.base());
            // Removing before adding makes the packet the complete modifier list rather than a
            // delta; every packet modifier comes back as transient.
            instance.removeModifiers();
            for (var modifier : property.modifiers()) {
                var id = modifier.id();
                instance.addTransientModifier(
                    new AttributeModifier(
                        Identifier.fromNamespaceAndPath(
                            id.namespace(),
                            id.path()
                        ),
                        modifier.amount(),
                        switch (modifier.operation()) {
                            // Each packet operation maps one to one onto a native operation.
                            case ADDITION ->
                                AttributeModifier.Operation.ADD_VALUE;
                            case MULTIPLY_BASE ->
                                AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
                            case MULTIPLY_TOTAL ->
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
                        }
                    )
                );
            }
        }
    }

    /**
     * The returned map is the live field, not a copy, so changes go straight into source.
     */
    @SuppressWarnings("unchecked")
    private static Map<Holder<Attribute>, AttributeInstance> instances(
        AttributeMap source
    ) {
        return (Map<Holder<Attribute>, AttributeInstance>) INSTANCES.get(source);
    }

    /**
     * field picks which of the two live modifier maps, MODIFIERS or PERMANENT, is returned.
     */
    @SuppressWarnings("unchecked")
    private static Map<Identifier, AttributeModifier> modifiers(
        AttributeInstance instance,
        VarHandle field
    ) {
        return (Map<Identifier, AttributeModifier>) field.get(instance);
    }

    @SuppressWarnings("unchecked")
    private static Map<
        AttributeModifier.Operation,
        Map<Identifier, AttributeModifier>
    > operations(AttributeInstance instance) {
        return (Map<
                AttributeModifier.Operation,
                Map<Identifier, AttributeModifier>
            >) OPERATIONS.get(instance);
    }

    /**
     * Turns instances into their attribute holders, since instance objects are replaced on restore
     * while the holders stay usable as keys; the result is immutable.
     */
    private static Set<Holder<Attribute>> pending(
        Set<AttributeInstance> instances
    ) {
        var result = new HashSet<Holder<Attribute>>();
        for (var instance : instances) {
            result.add(instance.getAttribute());
        }
        return Set.copyOf(result);
    }

    /**
     * Equal sizes plus every actual attribute found in expected; with one instance per attribute
     * this is set equality, and two empty sets match.
     */
    private static boolean samePending(
        Set<AttributeInstance> actual,
        Set<Holder<Attribute>> expected
    ) {
        if (actual.size() != expected.size()) {
            return false;
        }
        for (var instance : actual) {
            if (!expected.contains(instance.getAttribute())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refills the live pending set with the instances now mapped to each saved attribute; a saved
     * attribute without an instance throws and leaves target partly filled.
     */
    private static void restorePending(
        Set<AttributeInstance> target,
        Set<Holder<Attribute>> attributes,
        Map<Holder<Attribute>, AttributeInstance> instances
    ) {
        target.clear();
        for (var attribute : attributes) {
            var instance = instances.get(attribute);
            if (instance == null) {
                throw new IllegalStateException(
                    "pending attribute has no owned instance"
                );
            }
            target.add(instance);
        }
    }

    /**
     * Immutable capture of one AttributeMap; supplier is kept only for identity checks.
     */
    private static final class Snapshot implements EntityAttributes {
        private final Object supplier;
        private final Map<Holder<Attribute>, Instance> instances;
        private final Set<Holder<Attribute>> pendingUpdate;
        private final Set<Holder<Attribute>> pendingSync;

        /**
         * Map.copyOf makes the instance map unmodifiable; each live instance is frozen into an
         * Instance record.
         */
        Snapshot(AttributeMap source) {
            this.supplier = SUPPLIER.get(source);
            var captured = new HashMap<Holder<Attribute>, Instance>();
            instances(source).forEach((attribute, instance) ->
                captured.put(attribute, new Instance(instance))
            );
            this.instances = Map.copyOf(captured);
            this.pendingUpdate = pending(source.getAttributesToUpdate());
            this.pendingSync = pending(source.getAttributesToSync());
        }

        /**
         * Cheap checks come first: supplier identity, instance count and both pending sets. Each
         * live entry then needs a saved Instance that matches it, and with equal counts that also
         * proves the key sets are equal.
         */
        boolean matches(AttributeMap source) {
            if (
                SUPPLIER.get(source) != supplier ||
                instances(source).size() != instances.size() ||
                !samePending(source.getAttributesToUpdate(), pendingUpdate) ||
                !samePending(source.getAttributesToSync(), pendingSync)
            ) {
                return false;
            }
            for (var entry : instances(source).entrySet()) {
                var expected = instances.get(entry.getKey());
                if (expected == null || !expected.matches(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares two snapshots with each other, whereas matches compares against a live map.
         */
        @Override
        public boolean equals(Object other) {
            return (
                other instanceof Snapshot snapshot &&
                supplier == snapshot.supplier &&
                instances.equals(snapshot.instances) &&
                pendingUpdate.equals(snapshot.pendingUpdate) &&
                pendingSync.equals(snapshot.pendingSync)
            );
        }

        @Override
        public int hashCode() {
            // identityHashCode for the supplier agrees with the reference comparison in equals.
            int result = System.identityHashCode(supplier);
            result = 31 * result + instances.hashCode();
            result = 31 * result + pendingUpdate.hashCode();
            return 31 * result + pendingSync.hashCode();
        }
    }

    /**
     * Doubles are held as raw bit patterns so comparisons are exact: NaN matches NaN, and 0.0 does
     * not match -0.0.
     */
    private static final class Instance {
        private final long base;
        private final long cached;
        private final boolean dirty;
        private final List<Modifier> modifiers;
        private final List<Modifier> permanent;
        private final Map<AttributeModifier.Operation, Table> operations;

        Instance(AttributeInstance source) {
            this.base = Double.doubleToRawLongBits((double) BASE.get(source));
            this.cached = Double.doubleToRawLongBits(
                (double) CACHED.get(
                    source
                )
            );
            this.dirty = (boolean) DIRTY.get(source);
            // Modifier maps are stored as ordered lists, so matching also checks iteration order
            // and restore re-inserts entries in the same order.
            this.modifiers = capture(modifiers(source, MODIFIERS));
            this.permanent = capture(modifiers(source, PERMANENT));
            var captured = new EnumMap<
                AttributeModifier.Operation,
                Table
            >(AttributeModifier.Operation.class);
            operations(source).forEach((operation, table) ->
                captured.put(operation, new Table(table))
            );
            this.operations = Map.copyOf(captured);
        }

        /**
         * Both modifier maps are cleared and refilled in saved order. The operation tables are
         * replaced with fresh clones so the live instance never shares a map with the snapshot.
         * Base, cached value and dirty flag are written last and directly.
         */
        void restore(AttributeInstance target) {
            restoreModifiers(modifiers(target, MODIFIERS), modifiers);
            restoreModifiers(modifiers(target, PERMANENT), permanent);
            var tables = operations(target);
            tables.clear();
            operations.forEach((operation, table) ->
                tables.put(operation, table.copy())
            );
            BASE.set(target, Double.longBitsToDouble(base));
            CACHED.set(target, Double.longBitsToDouble(cached));
            DIRTY.set(target, dirty);
        }

        /**
         * Same test as equals but against a live instance; a table only matches a live map with an
         * identical internal layout.
         */
        boolean matches(AttributeInstance source) {
            if (
                base !=
                    Double.doubleToRawLongBits(
                        (double) BASE.get(source)
                    ) ||
                cached !=
                    Double.doubleToRawLongBits(
                        (double) CACHED.get(source)
                    ) ||
                dirty != (boolean) DIRTY.get(source) ||
                !same(modifiers(source, MODIFIERS), modifiers) ||
                !same(modifiers(source, PERMANENT), permanent)
            ) {
                return false;
            }
            var actual = operations(source);
            if (actual.size() != operations.size()) {
                return false;
            }
            for (var entry : actual.entrySet()) {
                var expected = operations.get(entry.getKey());
                if (
                    expected == null || !expected.matches(entry.getValue())
                ) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object other) {
            return (
                other instanceof Instance instance &&
                base == instance.base &&
                cached == instance.cached &&
                dirty == instance.dirty &&
                modifiers.equals(instance.modifiers) &&
                permanent.equals(instance.permanent) &&
                operations.equals(instance.operations)
            );
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(base);
            result = 31 * result + Long.hashCode(cached);
            result = 31 * result + Boolean.hashCode(dirty);
            result = 31 * result + modifiers.hashCode();
            result = 31 * result + permanent.hashCode();
            return 31 * result + operations.hashCode();
        }
    }

    /**
     * Equality and hash use the modifier object's identity, so a replaced but equal-valued
     * modifier still counts as a change.
     */
    private record Modifier(Identifier id, AttributeModifier value) {

        @Override
        public boolean equals(Object other) {
            return (
                other instanceof Modifier modifier &&
                id.equals(modifier.id) &&
                value == modifier.value
            );
        }

        @Override
        public int hashCode() {
            return 31 * id.hashCode() + System.identityHashCode(value);
        }
    }

    /**
     * Records entries in the map's iteration order; List.copyOf makes the list immutable.
     */
    private static List<Modifier> capture(
        Map<Identifier, AttributeModifier> source
    ) {
        var result = new ArrayList<Modifier>(source.size());
        source.forEach((id, value) -> result.add(new Modifier(id, value)));
        return List.copyOf(result);
    }

    /**
     * Walks the live map and the list in step and compares modifiers by reference. Example: live
     * a→m1, b→m2 against saved [a→m1, b→m2] matches, but a live order of b then a fails.
     */
    private static boolean same(
        Map<Identifier, AttributeModifier> source,
        List<Modifier> expected
    ) {
        if (source.size() != expected.size()) {
            return false;
        }
        int index = 0;
        for (var entry : source.entrySet()) {
            var value = expected.get(index++);
            if (
                !entry.getKey().equals(value.id) ||
                entry.getValue() != value.value
            ) {
                return false;
            }
        }
        return true;
    }

    private static void restoreModifiers(
        Map<Identifier, AttributeModifier> target,
        List<Modifier> values
    ) {
        target.clear();
        for (var modifier : values) {
            target.put(modifier.id, modifier.value);
        }
    }

    /**
     * The constructor cast throws ClassCastException when the live map is any other Map type.
     */
    private static final class Table {
        private final Object2ObjectOpenHashMap<Identifier, AttributeModifier> table;
        Table(Map<Identifier, AttributeModifier> source) {
            @SuppressWarnings("unchecked")
            var map = (Object2ObjectOpenHashMap<
                    Identifier,
                    AttributeModifier
                >) source;
            this.table = map.clone();
        }

        /**
         * A new clone on each call keeps repeated restores from one snapshot from sharing a map.
         */
        Map<Identifier, AttributeModifier> copy() {
            return table.clone();
        }

        /**
         * Matches only when minN, the load factor and the key array are equal and the value arrays
         * hold the same objects slot by slot; any other Map implementation never matches.
         */
        boolean matches(Map<Identifier, AttributeModifier> source) {
            if (!(source instanceof Object2ObjectOpenHashMap)) {
                return false;
            }
            return (int) MINIMUM.get(table) == (int) MINIMUM.get(source) &&
                Float.floatToRawIntBits(
                    (float) LOAD.get(table)
                ) ==
                    Float.floatToRawIntBits(
                        (float) LOAD.get(
                            source
                        )
                    ) &&
                Arrays.equals(
                    (Object[]) KEYS.get(table),
                    (Object[]) KEYS.get(source)
                ) &&
                sameValues(
                    (Object[]) VALUES.get(table),
                    (Object[]) VALUES.get(source)
                );
        }

        @Override
        public boolean equals(Object other) {
            return (
                other instanceof Table value && matches(value.table)
            );
        }

        /**
         * Built from the same fields that matches compares, using identity hashes for values, so
         * it agrees with equals.
         */
        @Override
        public int hashCode() {
            int result = (int) MINIMUM.get(table);
            result =
                31 * result +
                Float.floatToRawIntBits(
                    (float) LOAD.get(table)
                );
            result =
                31 * result +
                java.util.Arrays.hashCode((Object[]) KEYS.get(table));
            for (var value : (Object[]) VALUES.get(table)) {
                result = 31 * result + System.identityHashCode(value);
            }
            return result;
        }

        private static boolean sameValues(Object[] first, Object[] second) {
            if (first.length != second.length) {
                return false;
            }
            for (int index = 0; index < first.length; ++index) {
                if (first[index] != second[index]) {
                    return false;
                }
            }
            return true;
        }
    }
}
