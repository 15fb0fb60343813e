/* Stands in for Minecraft (not its code): a resource manager holding open packs. */
package net.minecraft.server.packs.resources;

/** Closes its packs. */
public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    @Override
    void close();
}
