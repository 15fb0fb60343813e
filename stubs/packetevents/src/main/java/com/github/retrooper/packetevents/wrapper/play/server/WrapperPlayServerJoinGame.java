/* Stands in for PacketEvents (not its code): the join (play login) packet. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.WorldBlockPosition;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionType;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/**
 * Entity id (int), hardcore, dimension names, max players, view and simulation distance (VarInts), reduced
 * debug info, respawn screen, limited crafting, the {@link SpawnInfo} fields, then enforces secure chat.
 * The difficulty is not on the wire (a separate packet carries it).
 */
@Getter
public class WrapperPlayServerJoinGame extends PacketWrapper<WrapperPlayServerJoinGame> {
    private int entityId;
    private boolean hardcore;
    private List<ResourceLocation> worldNames;
    private int maxPlayers;
    private int viewDistance;
    private int simulationDistance;
    private boolean reducedDebugInfo;
    private boolean respawnScreenEnabled;
    private boolean limitedCrafting;
    private SpawnInfo spawnInfo;
    private boolean enforcesSecureChat;
    private Difficulty difficulty;

    /** The dimension codec argument is ignored: registries travel in configuration. */
    public WrapperPlayServerJoinGame(int entityId, boolean hardcore, GameMode gameMode, GameMode previousGameMode,
            List<ResourceLocation> worldNames, Object dimensionCodec, DimensionTypeRef dimensionType, Difficulty difficulty,
            String worldName, long hashedSeed, int maxPlayers, int viewDistance, int simulationDistance,
            boolean reducedDebugInfo, boolean respawnScreenEnabled, boolean debug, boolean flat, boolean limitedCrafting,
            WorldBlockPosition lastDeathPosition, Integer portalCooldown, int seaLevel, boolean enforcesSecureChat) {
        super(PacketType.Play.Server.JOIN_GAME);
        this.entityId = entityId;
        this.hardcore = hardcore;
        this.worldNames = worldNames;
        this.maxPlayers = maxPlayers;
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
        this.reducedDebugInfo = reducedDebugInfo;
        this.respawnScreenEnabled = respawnScreenEnabled;
        this.limitedCrafting = limitedCrafting;
        this.spawnInfo = new SpawnInfo(dimensionType, worldName, hashedSeed, gameMode, previousGameMode, debug, flat,
            lastDeathPosition, portalCooldown == null ? 0 : portalCooldown, seaLevel);
        this.enforcesSecureChat = enforcesSecureChat;
        this.difficulty = difficulty;
    }

    @Override
    public void read() {
        entityId = readInt();
        hardcore = readBoolean();
        worldNames = readList(PacketWrapper::readIdentifier);
        maxPlayers = readVarInt();
        viewDistance = readVarInt();
        simulationDistance = readVarInt();
        reducedDebugInfo = readBoolean();
        respawnScreenEnabled = readBoolean();
        limitedCrafting = readBoolean();
        spawnInfo = SpawnInfo.read(this);
        enforcesSecureChat = readBoolean();
    }

    @Override
    public void write() {
        writeInt(entityId);
        writeBoolean(hardcore);
        writeList(worldNames, PacketWrapper::writeIdentifier);
        writeVarInt(maxPlayers);
        writeVarInt(viewDistance);
        writeVarInt(simulationDistance);
        writeBoolean(reducedDebugInfo);
        writeBoolean(respawnScreenEnabled);
        writeBoolean(limitedCrafting);
        spawnInfo.write(this);
        writeBoolean(enforcesSecureChat);
    }

    /** The dimension type in the registry holder's synced registry, or null when it cannot be resolved. */
    public DimensionType getDimensionType() {
        return spawnInfo.dimensionType() == null ? null : spawnInfo.dimensionType().resolve(getRegistryHolder(), getClientVersion());
    }

    public GameMode getGameMode() {
        return spawnInfo.gameMode();
    }

    public String getWorldName() {
        return spawnInfo.worldName();
    }

    public long getHashedSeed() {
        return spawnInfo.hashedSeed();
    }

    public boolean isDebug() {
        return spawnInfo.debug();
    }

    public boolean isFlat() {
        return spawnInfo.flat();
    }

    public int getSeaLevel() {
        return spawnInfo.seaLevel();
    }
}
