/* Stands in for Minecraft (not its code): equipment slots, in their id order. */
package net.minecraft.world.entity;

import java.util.Locale;

/** Equipment slots; serialized names are lowercase without underscores (mainhand, feet, ...). */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static EquipmentSlot bySerializedName(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
