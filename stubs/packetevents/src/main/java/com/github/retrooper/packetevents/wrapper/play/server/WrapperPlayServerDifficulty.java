/* Stands in for PacketEvents (not its code): the world difficulty. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The difficulty (unsigned byte), then whether it is locked. */
@Getter
public class WrapperPlayServerDifficulty extends PacketWrapper<WrapperPlayServerDifficulty> {
    private Difficulty difficulty;
    private boolean locked;

    public WrapperPlayServerDifficulty(Difficulty difficulty, boolean locked) {
        super(PacketType.Play.Server.SERVER_DIFFICULTY);
        this.difficulty = difficulty;
        this.locked = locked;
    }

    @Override
    public void read() {
        difficulty = Difficulty.values()[readUnsignedByte()];
        locked = readBoolean();
    }

    @Override
    public void write() {
        writeByte(difficulty.ordinal());
        writeBoolean(locked);
    }
}
