/* Stands in for PacketEvents (not its code): the spawn fields the join and respawn packets share. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.WorldBlockPosition;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Dimension type id (VarInt), dimension name, hashed seed (long), game mode (unsigned byte), previous game
 * mode (byte, -1 for none), debug, flat, optional death location (dimension name and block position),
 * portal cooldown and sea level (VarInts).
 */
public record SpawnInfo(DimensionTypeRef dimensionType, String worldName, long hashedSeed, GameMode gameMode,
                        GameMode previousGameMode, boolean debug, boolean flat, WorldBlockPosition lastDeathPosition,
                        int portalCooldown, int seaLevel) {

    public static SpawnInfo read(PacketWrapper<?> packet) {
        return new SpawnInfo(new DimensionTypeRef.IdRef(packet.readVarInt()), packet.readString(), packet.readLong(),
            GameMode.getById(packet.readUnsignedByte()), GameMode.getById(packet.readByte()), packet.readBoolean(),
            packet.readBoolean(), packet.readOptional(p -> new WorldBlockPosition(p.readIdentifier(), p.readBlockPosition())),
            packet.readVarInt(), packet.readVarInt());
    }

    public void write(PacketWrapper<?> packet) {
        packet.writeVarInt(dimensionType.getId());
        packet.writeString(worldName);
        packet.writeLong(hashedSeed);
        packet.writeByte(gameMode.getId());
        packet.writeByte(previousGameMode == null ? -1 : previousGameMode.getId());
        packet.writeBoolean(debug);
        packet.writeBoolean(flat);
        packet.writeOptional(lastDeathPosition, (p, death) -> {
            p.writeIdentifier(death.world());
            p.writeBlockPosition(death.position());
        });
        packet.writeVarInt(portalCooldown);
        packet.writeVarInt(seaLevel);
    }
}
