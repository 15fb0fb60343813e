/* Stands in for Minecraft (not its code): teams and who is on them. */
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/** Teams by name and each member's team. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    /** Moves the member to the team. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        if (team == null) throw new IllegalArgumentException("no team for " + player);
        PlayerTeam previous = teamsByPlayer.put(player, team);
        if (previous != null) previous.getPlayers().remove(player);
        team.getPlayers().add(player);
        return true;
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}
