/* Stands in for PacketEvents (not its code): an entity's attributes. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.attribute.Attribute;
import com.github.retrooper.packetevents.protocol.attribute.Attributes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/**
 * The entity id (VarInt), then a VarInt count of properties: attribute id (VarInt), base value (double), and modifiers
 * (id, amount as a double, operation as a VarInt each).
 */
@Getter
public class WrapperPlayServerUpdateAttributes extends PacketWrapper<WrapperPlayServerUpdateAttributes> {
    private int entityId;
    private List<Property> properties;

    public WrapperPlayServerUpdateAttributes(int entityId, List<Property> properties) {
        super(PacketType.Play.Server.UPDATE_ATTRIBUTES);
        this.entityId = entityId;
        this.properties = properties;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        properties = readList(Property::read);
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeList(properties, Property::write);
    }

    /** An attribute, its base value and modifiers. */
    @lombok.Value
    public static class Property {
        Attribute attribute;
        double value;
        List<PropertyModifier> modifiers;

        /**
         * Only one layout is read whatever the version, while PacketEvents reads the attributes
         * and modifiers of older clients differently.
         */
        static Property read(PacketWrapper<?> packet) {
            return new Property(packet.readMappedEntity(Attributes.getRegistry()), packet.readDouble(),
                packet.readList(PropertyModifier::read));
        }

        static void write(PacketWrapper<?> packet, Property property) {
            packet.writeMappedEntity(property.attribute);
            packet.writeDouble(property.value);
            packet.writeList(property.modifiers, PropertyModifier::write);
        }
    }

    /** A modifier: its id, amount and operation. */
    @lombok.Value
    public static class PropertyModifier {
        ResourceLocation name;
        double amount;
        Operation operation;

        static PropertyModifier read(PacketWrapper<?> packet) {
            return new PropertyModifier(packet.readIdentifier(), packet.readDouble(), packet.readEnum(Operation.values()));
        }

        static void write(PacketWrapper<?> packet, PropertyModifier modifier) {
            packet.writeIdentifier(modifier.name);
            packet.writeDouble(modifier.amount);
            packet.writeEnum(modifier.operation);
        }

        /** The operations in wire order. */
        public enum Operation {
            ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
        }
    }
}
