/* Stands in for Minecraft (not its code): the named points of an entity's shape. */
package net.minecraft.world.entity;

/** Attachment points: where passengers sit, where it sits on a vehicle, name tag, warden chest. */
public enum EntityAttachment { PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST }
