/* Stands in for PacketEvents (not its code): a game mode switch request. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The game mode id, a VarInt. */
@Getter
public class WrapperPlayClientChangeGameMode extends PacketWrapper<WrapperPlayClientChangeGameMode> {
    private GameMode gameMode;

    public WrapperPlayClientChangeGameMode(GameMode gameMode) {
        super(PacketType.Play.Client.CHANGE_GAME_MODE);
        this.gameMode = gameMode;
    }

    @Override
    public void read() {
        gameMode = GameMode.getById(readVarInt());
    }

    @Override
    public void write() {
        writeVarInt(gameMode.getId());
    }
}
