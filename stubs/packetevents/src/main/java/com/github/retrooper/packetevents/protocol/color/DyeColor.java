/* Stands in for PacketEvents (not its code): the sixteen dye colours in wire order. */
package com.github.retrooper.packetevents.protocol.color;

/** A dye colour; its ordinal is the wire id. */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK
}
