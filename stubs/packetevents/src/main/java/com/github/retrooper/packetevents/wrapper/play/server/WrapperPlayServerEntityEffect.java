/* Stands in for PacketEvents (not its code): an effect given to an entity. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * Entity id, effect id, amplifier and duration (VarInts), then flags (byte: ambient 0x01, visible 0x02, icon 0x04,
 * blend 0x08).
 */
@Getter
public class WrapperPlayServerEntityEffect extends PacketWrapper<WrapperPlayServerEntityEffect> {
    private int entityId;
    private PotionType potionType;
    private int effectAmplifier;
    private int effectDurationTicks;
    private byte flags;

    public WrapperPlayServerEntityEffect(int entityId, PotionType potionType, int effectAmplifier,
            int effectDurationTicks, byte flags) {
        super(PacketType.Play.Server.ENTITY_EFFECT);
        this.entityId = entityId;
        this.potionType = potionType;
        this.effectAmplifier = effectAmplifier;
        this.effectDurationTicks = effectDurationTicks;
        this.flags = flags;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        potionType = readMappedEntity(PotionTypes.getRegistry());
        effectAmplifier = readVarInt();
        effectDurationTicks = readVarInt();
        flags = readByte();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeMappedEntity(potionType);
        writeVarInt(effectAmplifier);
        writeVarInt(effectDurationTicks);
        writeByte(flags);
    }

    public boolean isAmbient() {
        return (flags & 0x01) != 0;
    }

    public boolean isVisible() {
        return (flags & 0x02) != 0;
    }

    public boolean isShowIcon() {
        return (flags & 0x04) != 0;
    }
}
