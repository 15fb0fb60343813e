/* Stands in for PacketEvents (not its code): a game event (weather, game mode, respawn screen...). */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The reason (unsigned byte), then a float value. */
@Getter
public class WrapperPlayServerChangeGameState extends PacketWrapper<WrapperPlayServerChangeGameState> {
    private Reason reason;
    private float value;

    public WrapperPlayServerChangeGameState(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerChangeGameState(Reason reason, float value) {
        super(PacketType.Play.Server.CHANGE_GAME_STATE);
        this.reason = reason;
        this.value = value;
    }

    @Override
    public void read() {
        reason = Reason.values()[readUnsignedByte()];
        value = readFloat();
    }

    @Override
    public void write() {
        writeByte(reason.ordinal());
        writeFloat(value);
    }

    public WrapperPlayServerChangeGameState(int reason, float value) {
        this(Reason.values()[reason], value);
    }

    /** The reasons in wire order. */
    public enum Reason {
        NO_RESPAWN_BLOCK_AVAILABLE, BEGIN_RAINING, END_RAINING, CHANGE_GAME_MODE, WIN_GAME, DEMO_EVENT, ARROW_HIT_PLAYER,
        RAIN_LEVEL_CHANGE, THUNDER_LEVEL_CHANGE, PLAY_PUFFERFISH_STING_SOUND, PLAY_ELDER_GUARDIAN_MOB_APPEARANCE,
        ENABLE_RESPAWN_SCREEN, LIMITED_CRAFTING, START_LOADING_CHUNKS
    }
}
