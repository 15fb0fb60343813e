/* Stands in for PacketEvents (not its code): the experience bar. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Progress (float), level and total (VarInts). */
@Getter
public class WrapperPlayServerSetExperience extends PacketWrapper<WrapperPlayServerSetExperience> {
    private float experienceBar;
    private int level;
    private int totalExperience;

    public WrapperPlayServerSetExperience(float experienceBar, int level, int totalExperience) {
        super(PacketType.Play.Server.SET_EXPERIENCE);
        this.experienceBar = experienceBar;
        this.level = level;
        this.totalExperience = totalExperience;
    }

    @Override
    public void read() {
        experienceBar = readFloat();
        level = readVarInt();
        totalExperience = readVarInt();
    }

    @Override
    public void write() {
        writeFloat(experienceBar);
        writeVarInt(level);
        writeVarInt(totalExperience);
    }
}
