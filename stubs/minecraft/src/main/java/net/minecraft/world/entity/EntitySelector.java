/* Stands in for Minecraft (not its code): common entity filters. */
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.world.scores.Team;

/** Entity predicates. */
public final class EntitySelector {
    public static final Predicate<Entity> NO_SPECTATORS = entity -> !entity.isSpectator();
    public static final Predicate<Entity> CAN_BE_PICKED = NO_SPECTATORS.and(Entity::isPickable);
    public static final Predicate<Entity> CAN_BE_COLLIDED_WITH = NO_SPECTATORS.and(entity -> entity.canBeCollidedWith(null));

    private EntitySelector() {
    }

    /**
     * Entities the pusher may push: pushable ones whose team rules allow it. NEVER on either side
     * forbids it; PUSH_OWN_TEAM forbids pushing teammates; PUSH_OTHER_TEAMS forbids pushing others.
     */
    public static Predicate<Entity> pushableBy(Entity pusher) {
        Team team = pusher.getTeam();
        Team.CollisionRule rule = team == null ? Team.CollisionRule.ALWAYS : team.getCollisionRule();
        if (rule == Team.CollisionRule.NEVER) return entity -> false;
        return NO_SPECTATORS.and(entity -> {
            if (!entity.isPushable()) return false;
            Team other = entity.getTeam();
            Team.CollisionRule otherRule = other == null ? Team.CollisionRule.ALWAYS : other.getCollisionRule();
            if (otherRule == Team.CollisionRule.NEVER) return false;
            boolean allied = team != null && team.isAlliedTo(other);
            if ((rule == Team.CollisionRule.PUSH_OWN_TEAM || otherRule == Team.CollisionRule.PUSH_OWN_TEAM) && allied) {
                return false;
            }
            return !((rule == Team.CollisionRule.PUSH_OTHER_TEAMS || otherRule == Team.CollisionRule.PUSH_OTHER_TEAMS) && !allied);
        });
    }
}
