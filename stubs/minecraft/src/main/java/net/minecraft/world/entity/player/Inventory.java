/* Stands in for Minecraft (not its code): a player's inventory. */
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, then feet, legs, chest, head and off hand (the player's equipment). */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};
    private final Player player;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT.length;
    }

    public ItemStack getItem(int slot) {
        // A slot past 40 throws ArrayIndexOutOfBoundsException here, in both getItem and setItem;
        // Minecraft's inventory gives an empty stack for an unmapped slot and ignores such a set.
        return slot < INVENTORY_SIZE ? items[slot] : player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < INVENTORY_SIZE) items[slot] = stack;
        else player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }
}
