/* Stands in for PacketEvents (not its code): a beacon effect choice. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Primary and secondary effect, each an optional VarInt effect id; -1 when absent. */
@Getter
public class WrapperPlayClientSetBeaconEffect extends PacketWrapper<WrapperPlayClientSetBeaconEffect> {
    private int primaryEffect;
    private int secondaryEffect;

    public WrapperPlayClientSetBeaconEffect(int primaryEffect, int secondaryEffect) {
        super(PacketType.Play.Client.SET_BEACON_EFFECT);
        this.primaryEffect = primaryEffect;
        this.secondaryEffect = secondaryEffect;
    }

    /**
     * Always reads optional ids, whereas PacketEvents reads plain VarInts from client versions
     * whose packet has no presence flags.
     */
    @Override
    public void read() {
        primaryEffect = effect();
        secondaryEffect = effect();
    }

    @Override
    public void write() {
        writeEffect(primaryEffect);
        writeEffect(secondaryEffect);
    }

    private int effect() {
        Integer effect = readOptional(PacketWrapper::readVarInt);
        return effect == null ? -1 : effect;
    }

    private void writeEffect(int effect) {
        writeOptional(effect < 0 ? null : effect, PacketWrapper::writeVarInt);
    }
}
