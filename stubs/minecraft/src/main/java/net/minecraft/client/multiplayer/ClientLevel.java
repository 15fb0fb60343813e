/* Stands in for Minecraft (not its code): the client's level; only its level data is modelled. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.WritableLevelData;

/** The client level. */
public final class ClientLevel {
    private ClientLevel() {
    }

    /** What the client knows of the level's properties. */
    public static class ClientLevelData implements WritableLevelData {
        private final Difficulty difficulty;
        private final boolean hardcore;
        private final boolean isFlat;
        private long gameTime;
        private RespawnData respawnData;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        public void setGameTime(long gameTime) {
            this.gameTime = gameTime;
        }

        public void setSpawn(RespawnData data) {
            respawnData = data;
        }

        public RespawnData getRespawnData() {
            return respawnData;
        }
    }
}
