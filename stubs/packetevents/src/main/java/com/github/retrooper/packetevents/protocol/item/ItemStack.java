/* Stands in for PacketEvents (not its code): an item stack and its wire forms. */
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.component.PatchableComponentMap;
import com.github.retrooper.packetevents.protocol.component.StaticComponentMap;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.LinkedHashMap;
import java.util.Objects;

/** An item, a count and a component patch. */
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(ItemTypes.AIR, 0,
        new PatchableComponentMap(StaticComponentMap.EMPTY, new LinkedHashMap<>()));

    /**
     * Fields are final and there are no setters, so a stack never changes once built, whereas
     * PacketEvents' ItemStack is mutable, with methods such as setAmount, grow and shrink; this
     * stub also keeps only a component patch, where PacketEvents' ItemStack can carry NBT as well
     * for older protocol versions.
     */
    private final ItemType type;
    private final int amount;
    private final PatchableComponentMap components;

    private ItemStack(ItemType type, int amount, PatchableComponentMap components) {
        this.type = type;
        this.amount = amount;
        this.components = components;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return type == ItemTypes.AIR || amount <= 0;
    }

    public ItemType getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public PatchableComponentMap getComponents() {
        return components;
    }

    /** A stack that may be empty: VarInt count (0 for empty), item id, component patch. */
    public static ItemStack read(PacketWrapper<?> packet, boolean delimited) {
        int count = packet.readVarInt();
        if (count <= 0) return EMPTY;
        ItemType type = packet.readMappedEntity(ItemTypes.getRegistry());
        if (type == null) throw new IllegalArgumentException("unknown item id");
        return new ItemStack(type, count, PatchableComponentMap.read(packet, StaticComponentMap.EMPTY, delimited));
    }

    public static void write(PacketWrapper<?> packet, ItemStack stack, boolean delimited) {
        if (stack.isEmpty()) {
            packet.writeVarInt(0);
            return;
        }
        packet.writeVarInt(stack.amount);
        packet.writeMappedEntity(stack.type);
        stack.components.write(packet, delimited);
    }

    /** A stack template (non-empty): item id, VarInt count, component patch. */
    public static ItemStack readTemplate(PacketWrapper<?> packet) {
        ItemType type = packet.readMappedEntity(ItemTypes.getRegistry());
        int count = packet.readVarInt();
        return new ItemStack(type, count, PatchableComponentMap.read(packet, StaticComponentMap.EMPTY, false));
    }

    public static void writeTemplate(PacketWrapper<?> packet, ItemStack stack) {
        packet.writeMappedEntity(stack.type);
        packet.writeVarInt(stack.amount);
        stack.components.write(packet, false);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && (isEmpty() && stack.isEmpty()
            || type == stack.type && amount == stack.amount && components.equals(stack.components));
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : Objects.hash(type, amount, components);
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemStack[empty]" : "ItemStack[" + amount + " " + type + " " + components + "]";
    }

    /** Builds a stack. */
    public static final class Builder {
        private ItemType type = ItemTypes.AIR;
        private int amount = 1;
        private PatchableComponentMap components = new PatchableComponentMap(StaticComponentMap.EMPTY, new LinkedHashMap<>());

        public Builder type(ItemType type) {
            this.type = type;
            return this;
        }

        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        public Builder components(PatchableComponentMap components) {
            this.components = components;
            return this;
        }

        public ItemStack build() {
            return new ItemStack(type, amount, components);
        }
    }
}
