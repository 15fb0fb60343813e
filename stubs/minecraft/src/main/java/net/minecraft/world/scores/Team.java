/* Stands in for Minecraft (not its code): a scoreboard team. */
package net.minecraft.world.scores;

/** A team and its collision rule. */
public abstract class Team {
    public abstract String getName();

    public abstract CollisionRule getCollisionRule();

    public boolean isAlliedTo(Team other) {
        return other == this;
    }

    /** Which entities members push. */
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }
}
