/* Stands in for Minecraft (not its code): an entity's attribute values. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

/** Instances created on first use from the supplier; changed ones are remembered for syncing. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToSync = new HashSet<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        attributesToUpdate.add(instance);
        // Every changed instance joins the sync set here, whereas Minecraft adds only attributes
        // marked client-syncable.
        attributesToSync.add(instance);
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public Set<AttributeInstance> getAttributesToUpdate() {
        return attributesToUpdate;
    }

    /** The instance, created if the type has the attribute; null otherwise. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, key -> supplier.createInstance(this::onAttributeModified, key));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // This stub returns the default for an attribute the type lacks, where Minecraft's
        // supplier throws IllegalArgumentException.
        return instance != null ? instance.getValue() : supplier.hasAttribute(attribute)
                ? attribute.value().sanitizeValue(supplier.getBaseValue(attribute)) : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }
}
