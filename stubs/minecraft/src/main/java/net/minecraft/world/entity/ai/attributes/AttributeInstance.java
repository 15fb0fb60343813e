/* Stands in for Minecraft (not its code): an entity's value of one attribute. */
package net.minecraft.world.entity.ai.attributes;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Base value plus modifiers. The value is base + additions, plus base-multiplier share of that,
 * times each total multiplier, then kept in the attribute's range; it is cached until changed.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<AttributeModifier.Operation, Map<Identifier, AttributeModifier>> modifiersByOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<Identifier, AttributeModifier> modifierById = new Object2ObjectArrayMap<>();
    private final Map<Identifier, AttributeModifier> permanentModifiers = new Object2ObjectArrayMap<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        setDirty();
    }

    private void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifierById.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiersByOperation.computeIfAbsent(modifier.operation(), key -> new Object2ObjectOpenHashMap<>())
                .put(modifier.id(), modifier);
        setDirty();
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public boolean removeModifier(Identifier id) {
        AttributeModifier modifier = modifierById.remove(id);
        if (modifier == null) return false;
        modifiersByOperation.get(modifier.operation()).remove(id);
        permanentModifiers.remove(id);
        setDirty();
        return true;
    }

    public void removeModifiers() {
        for (Identifier id : modifierById.keySet().toArray(Identifier[]::new)) removeModifier(id);
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers(AttributeModifier.Operation.ADD_VALUE)) value += modifier.amount();
        double result = value;
        for (AttributeModifier modifier : modifiers(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) {
            result += value * modifier.amount();
        }
        for (AttributeModifier modifier : modifiers(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) {
            result *= 1.0 + modifier.amount();
        }
        return attribute.value().sanitizeValue(result);
    }

    private Iterable<AttributeModifier> modifiers(AttributeModifier.Operation operation) {
        return modifiersByOperation.getOrDefault(operation, Map.of()).values();
    }
}
