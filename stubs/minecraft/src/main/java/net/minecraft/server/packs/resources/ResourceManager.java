/* Stands in for Minecraft (not its code): the resources of a set of packs. */
package net.minecraft.server.packs.resources;

/** Resources of several packs. */
public interface ResourceManager extends ResourceProvider {
}
