/* Stands in for Minecraft (not its code): the number of a map. */
package net.minecraft.world.level.saveddata.maps;

/** A map's number. */
public record MapId(int id) {
}
