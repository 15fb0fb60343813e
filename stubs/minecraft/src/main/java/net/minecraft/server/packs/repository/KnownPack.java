/* Stands in for Minecraft (not its code): a data pack both sides know. */
package net.minecraft.server.packs.repository;

/** A pack by namespace, id and version. */
public record KnownPack(String namespace, String id, String version) {
}
