/* Stands in for Minecraft (not its code): a palette index with no entry. */
package net.minecraft.world.level.chunk;

/** Thrown for a palette index past the palette. */
public class MissingPaletteEntryException extends RuntimeException {
    public MissingPaletteEntryException(int index) {
        super("Missing Palette entry for index " + index + ".");
    }
}
