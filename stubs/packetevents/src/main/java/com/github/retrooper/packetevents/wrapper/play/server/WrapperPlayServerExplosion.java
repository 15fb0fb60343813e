/* Stands in for PacketEvents (not its code): an explosion. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * Centre (three doubles), radius (float), block count (int), optional knockback (three doubles), then the particle,
 * sound and block particles, kept as their wire bytes.
 */
@Getter
public class WrapperPlayServerExplosion extends PacketWrapper<WrapperPlayServerExplosion> {
    private Vector3d position;
    private float radius;
    private int blockCount;
    private Vector3d knockback;
    private byte[] effects;

    public WrapperPlayServerExplosion(Vector3d position, Vector3d knockback) {
        super(PacketType.Play.Server.EXPLOSION);
        this.position = position;
        this.knockback = knockback;
        // A first particle type, sound event 0 and no block particles.
        this.effects = new byte[] {0, 1, 0};
    }

    @Override
    public void read() {
        position = readVector3d();
        radius = readFloat();
        blockCount = readInt();
        knockback = readOptional(PacketWrapper::readVector3d);
        // PacketEvents parses the particle and sound; this stub keeps the rest as raw bytes.
        effects = readRemainingBytes();
    }

    @Override
    public void write() {
        writeVector3d(position);
        writeFloat(radius);
        writeInt(blockCount);
        writeOptional(knockback, PacketWrapper::writeVector3d);
        writeBytes(effects);
    }
}
