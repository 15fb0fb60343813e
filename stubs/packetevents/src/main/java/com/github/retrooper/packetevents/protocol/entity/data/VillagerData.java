/* Stands in for PacketEvents (not its code): a villager's type, profession and level in entity data. */
package com.github.retrooper.packetevents.protocol.entity.data;

/** Villager type and profession (registry ids) and level. */
public record VillagerData(int type, int profession, int level) {
}
