/* Stands in for Minecraft (not its code): a team of players. */
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

/** A named team with members, friendly fire and a collision rule. */
public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new HashSet<>();
    private boolean allowFriendlyFire = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPlayers() {
        return players;
    }

    public CollisionRule getCollisionRule() {
        return collisionRule;
    }

    public void setCollisionRule(CollisionRule rule) {
        collisionRule = rule;
    }

    public void setAllowFriendlyFire(boolean allow) {
        allowFriendlyFire = allow;
    }
}
