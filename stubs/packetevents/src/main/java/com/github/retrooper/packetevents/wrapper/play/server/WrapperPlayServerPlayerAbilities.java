/* Stands in for PacketEvents (not its code): the player's abilities. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * Flags (byte: invulnerable 0x01, flying 0x02, flight allowed 0x04, creative 0x08), fly speed and field of view
 * modifier (floats).
 */
@Getter
public class WrapperPlayServerPlayerAbilities extends PacketWrapper<WrapperPlayServerPlayerAbilities> {
    private boolean inGodMode;
    private boolean flying;
    private boolean flightAllowed;
    private boolean inCreativeMode;
    private float flySpeed;
    private float fovModifier;

    public WrapperPlayServerPlayerAbilities(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerAbilities(boolean inGodMode, boolean flying, boolean flightAllowed,
            boolean inCreativeMode, float flySpeed, float fovModifier) {
        super(PacketType.Play.Server.PLAYER_ABILITIES);
        this.inGodMode = inGodMode;
        this.flying = flying;
        this.flightAllowed = flightAllowed;
        this.inCreativeMode = inCreativeMode;
        this.flySpeed = flySpeed;
        this.fovModifier = fovModifier;
    }

    @Override
    public void read() {
        int flags = readByte();
        inGodMode = (flags & 0x01) != 0;
        flying = (flags & 0x02) != 0;
        flightAllowed = (flags & 0x04) != 0;
        inCreativeMode = (flags & 0x08) != 0;
        flySpeed = readFloat();
        fovModifier = readFloat();
    }

    @Override
    public void write() {
        writeByte((inGodMode ? 0x01 : 0) | (flying ? 0x02 : 0) | (flightAllowed ? 0x04 : 0) | (inCreativeMode ? 0x08 : 0));
        writeFloat(flySpeed);
        writeFloat(fovModifier);
    }

    public float getFOVModifier() {
        return fovModifier;
    }
}
