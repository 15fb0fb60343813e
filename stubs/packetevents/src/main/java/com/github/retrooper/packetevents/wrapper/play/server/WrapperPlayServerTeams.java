/* Stands in for PacketEvents (not its code): a scoreboard team change. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Collection;
import java.util.Optional;
import lombok.Getter;
import net.kyori.adventure.text.Component;

/**
 * Team name, mode (byte); creating and updating carry the team info (display name, options byte, name tag
 * visibility, collision rule and colour as VarInts, prefix, suffix); creating and adding or removing
 * entities carry the entity names (a VarInt count, then strings).
 */
@Getter
public class WrapperPlayServerTeams extends PacketWrapper<WrapperPlayServerTeams> {
    private String teamName;
    private TeamMode teamMode;
    private ScoreBoardTeamInfo info;
    private Collection<String> players;

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo info,
            Collection<String> players) {
        super(PacketType.Play.Server.TEAMS);
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.info = info;
        this.players = players;
    }

    @Override
    public void read() {
        teamName = readString();
        teamMode = TeamMode.values()[readByte()];
        info = teamMode == TeamMode.CREATE || teamMode == TeamMode.UPDATE ? new ScoreBoardTeamInfo(readComponent(),
            OptionData.values()[readByte() & 3], readEnum(NameTagVisibility.values()), readEnum(CollisionRule.values()),
            readVarInt(), readComponent(), readComponent()) : null;
        players = teamMode == TeamMode.CREATE || teamMode == TeamMode.ADD_ENTITIES || teamMode == TeamMode.REMOVE_ENTITIES
            ? readList(PacketWrapper::readString) : java.util.List.of();
    }

    @Override
    public void write() {
        writeString(teamName);
        writeByte(teamMode.ordinal());
        if (teamMode == TeamMode.CREATE || teamMode == TeamMode.UPDATE) {
            writeComponent(info.getDisplayName());
            writeByte(info.getOptionData().getByteValue());
            writeEnum(info.getTagVisibility());
            writeEnum(info.getCollisionRule());
            writeVarInt(info.getColor());
            writeComponent(info.getPrefix());
            writeComponent(info.getSuffix());
        }
        if (teamMode == TeamMode.CREATE || teamMode == TeamMode.ADD_ENTITIES || teamMode == TeamMode.REMOVE_ENTITIES) {
            writeList(players, PacketWrapper::writeString);
        }
    }

    public Optional<ScoreBoardTeamInfo> getTeamInfo() {
        return Optional.ofNullable(info);
    }

    /** The modes in wire order. */
    public enum TeamMode {
        CREATE, REMOVE, UPDATE, ADD_ENTITIES, REMOVE_ENTITIES
    }

    /** The option bits: 0x01 friendly fire, 0x02 sees invisible team mates. */
    public enum OptionData {
        NONE, FRIENDLY_FIRE, FRIENDLY_CAN_SEE_INVISIBLE, ALL;

        public byte getByteValue() {
            return (byte) ordinal();
        }
    }

    /** The name tag visibilities in wire order. */
    public enum NameTagVisibility {
        ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM
    }

    /** The collision rules in wire order. */
    public enum CollisionRule {
        ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM
    }

    /** A team's display: name, options, name tags, collisions, colour (formatting id), prefix, suffix. */
    @lombok.Value
    public static class ScoreBoardTeamInfo {
        Component displayName;
        OptionData optionData;
        NameTagVisibility tagVisibility;
        CollisionRule collisionRule;
        int color;
        Component prefix;
        Component suffix;
    }
}
