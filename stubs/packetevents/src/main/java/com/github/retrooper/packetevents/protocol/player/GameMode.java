/* Stands in for PacketEvents (not its code): the game modes with their vanilla ids. */
package com.github.retrooper.packetevents.protocol.player;

/** A game mode; its id is vanilla's GameType id. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() {
        return ordinal();
    }

    /** The mode of that id, or null (e.g. for -1, "no previous mode"). */
    public static GameMode getById(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }
}
