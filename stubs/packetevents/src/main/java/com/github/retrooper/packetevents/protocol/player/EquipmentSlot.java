/* Stands in for PacketEvents (not its code): the equipment slots. */
package com.github.retrooper.packetevents.protocol.player;

/**
 * An equipment slot. The ordinal is the id in the equipment packet; {@link #getId()} is vanilla's slot id,
 * used by components such as equippable.
 */
public enum EquipmentSlot {
    MAIN_HAND(0), OFF_HAND(5), BOOTS(1), LEGGINGS(2), CHEST_PLATE(3), HELMET(4), BODY(6), SADDLE(7);

    private final int id;

    EquipmentSlot(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static EquipmentSlot getById(int id) {
        for (EquipmentSlot slot : values()) if (slot.id == id) return slot;
        throw new IllegalArgumentException("equipment slot id " + id);
    }
}
