/* Stands in for PacketEvents (not its code): the respawn (dimension change) packet. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.WorldBlockPosition;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionType;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import lombok.Getter;

/** The {@link SpawnInfo} fields, then the kept data byte (0x01 attributes, 0x02 entity data). */
@Getter
public class WrapperPlayServerRespawn extends PacketWrapper<WrapperPlayServerRespawn> {
    private SpawnInfo spawnInfo;
    private byte keptData;
    private Difficulty difficulty;

    public WrapperPlayServerRespawn(DimensionTypeRef dimensionType, String worldName, Difficulty difficulty, long hashedSeed,
            GameMode gameMode, GameMode previousGameMode, boolean worldDebug, boolean worldFlat, byte keptData,
            WorldBlockPosition lastDeathPosition, Integer portalCooldown, int seaLevel) {
        super(PacketType.Play.Server.RESPAWN);
        this.spawnInfo = new SpawnInfo(dimensionType, worldName, hashedSeed, gameMode, previousGameMode, worldDebug, worldFlat,
            lastDeathPosition, portalCooldown == null ? 0 : portalCooldown, seaLevel);
        this.keptData = keptData;
        // The difficulty is stored here but never written or read, so after read() getDifficulty
        // keeps the constructor's value; PacketEvents sends it on older protocol versions.
        this.difficulty = difficulty;
    }

    @Override
    public void read() {
        spawnInfo = SpawnInfo.read(this);
        keptData = readByte();
    }

    @Override
    public void write() {
        spawnInfo.write(this);
        writeByte(keptData);
    }

    /** The dimension type in the registry holder's synced registry, or null when it cannot be resolved. */
    public DimensionType getDimensionType() {
        return spawnInfo.dimensionType() == null ? null : spawnInfo.dimensionType().resolve(getRegistryHolder(), getClientVersion());
    }

    public Optional<String> getWorldName() {
        return Optional.ofNullable(spawnInfo.worldName());
    }

    public long getHashedSeed() {
        return spawnInfo.hashedSeed();
    }

    public GameMode getGameMode() {
        return spawnInfo.gameMode();
    }

    public boolean isWorldDebug() {
        return spawnInfo.debug();
    }

    public boolean isWorldFlat() {
        return spawnInfo.flat();
    }

    public int getSeaLevel() {
        return spawnInfo.seaLevel();
    }
}
