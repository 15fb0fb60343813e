/* Stands in for PacketEvents (not its code): the equippable component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import lombok.Value;

/**
 * Where and how an item is worn. The sounds are kept as their wire bytes (sound event holders); the
 * identifiers and the entity set are null when absent.
 */
@Value
public class ItemEquippable {
    EquipmentSlot slot;
    byte[] equipSound;
    ResourceLocation assetId;
    ResourceLocation cameraOverlay;
    MappedEntitySet<EntityType> allowedEntities;
    boolean dispensable;
    boolean swappable;
    boolean damageOnHurt;
    boolean equipOnInteract;
    boolean canBeSheared;
    byte[] shearingSound;
}
