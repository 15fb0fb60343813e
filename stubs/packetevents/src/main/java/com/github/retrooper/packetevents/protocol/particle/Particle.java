/* Stands in for PacketEvents (not its code): a particle in entity data. */
package com.github.retrooper.packetevents.protocol.particle;

/**
 * A particle: its type id and the wire bytes of its options. Types with options are not modelled, so a
 * particle read here carries none (options are written back as given).
 */
public record Particle(int type, byte[] options) {

    public Particle(int type) {
        this(type, new byte[0]);
    }
}
