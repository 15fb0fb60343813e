/*
 * Applies one step of the mutual sideways push between the local player's body and a remote entity
 * whose boxes overlap. After checks on team collision rules, game mode, health, climbing, shared
 * vehicles and noPhysics, it computes a horizontal push from the offset between the two. The local
 * velocity takes the push negated and the remote velocity takes it as is, each only when that side
 * may be moved.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.Remote;
import ac.epsilon.entity.Riding;
import ac.epsilon.player.State;
import ac.epsilon.sim.Body;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PlayerPush {
    private PlayerPush() {}

    static void apply(State state, Remote remote, BlockView blocks) {
        var body = state.body;
        var dimensions = Actor.dimensions(
            Pose.valueOf(body.pose.name())
        );
        var localBox = dimensions.makeBoundingBox(
            body.x,
            body.y,
            body.z
        );
        // If the remote's box at its position does not overlap the local box, there is no push.
        if (
            !BlockView.box(
                remote,
                RemoteMotion.vector(remote.position)
            ).intersects(localBox)
        ) {
            return;
        }
        // ownRule comes from the team of remote.name and theirRule from the local player's name;
        // rule gives ALWAYS when there is no team or the team is unknown.
        var ownTeam = state.entities.membership.get(remote.name);
        var ownRule = rule(state, ownTeam);
        if (
            ownRule.equals("NEVER") ||
            state.entities.localMode(state.interaction.uuid) ==
                GameMode.SPECTATOR ||
            state.entities.localPlayerRemoved() ||
            !(state.interaction.health > 0.0f)
        ) {
            return;
        }
        if (
            !body.flying &&
            BlockView.climbable(
                blocks,
                BlockPos.containing(body.x, body.y, body.z),
                false
            )
        ) {
            return;
        }
        var theirTeam = state.entities.membership.get(state.interaction.name);
        var theirRule = rule(state, theirTeam);
        if (theirRule.equals("NEVER")) {
            return;
        }
        // A remote with no team never counts as the same team, so PUSH_OWN_TEAM never blocks it
        // and PUSH_OTHER_TEAMS always does.
        var sameTeam = ownTeam != null && ownTeam.equals(theirTeam);
        if (
            (ownRule.equals("PUSH_OWN_TEAM") ||
                theirRule.equals("PUSH_OWN_TEAM")) &&
            sameTeam
        ) {
            return;
        }
        if (
            (ownRule.equals("PUSH_OTHER_TEAMS") ||
                theirRule.equals("PUSH_OTHER_TEAMS")) &&
            !sameTeam
        ) {
            return;
        }
        var riding = state.entities.riding;
        if (
            riding.sharesVehicle(state.interaction.entityId, remote.id) ||
            remote.noPhysics ||
            body.noPhysics
        ) {
            return;
        }
        double x = remote.position.x() - body.x;
        double z = remote.position.z() - body.z;
        // distance starts as the larger absolute offset. Example: x 0.5 and z 0.2 give 0.5, whose
        // root is 0.7071, so the offsets become 0.7071 and 0.2828. power is 1.414, clamped to 1,
        // which gives a push of 0.0354 and 0.0141.
        var distance = Mth.absMax(x, z);
        if (distance < 0.01F) {
            return;
        }
        distance = Math.sqrt(distance);
        x /= distance;
        z /= distance;
        var power = 1.0 / distance;
        if (power > 1.0) power = 1.0;
        x *= power;
        z *= power;
        x *= 0.05F;
        z *= 0.05F;
        // Non-finite offsets would spoil both velocities, so the whole step is dropped.
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            return;
        }
        // A local player that is a vehicle is not pushed itself, but it can still push the remote.
        if (!riding.isVehicle(state.interaction.entityId)) {
            var localVelocity = new Vec3(
                body.dx,
                body.dy,
                body.dz
            ).add(-x, 0.0, -z);
            if (localVelocity.isFinite()) {
                body.setDeltaMovement(
                    localVelocity.x,
                    localVelocity.y,
                    localVelocity.z
                );
            }
        }
        if (
            !riding.isVehicle(remote.id) &&
            remote.health > 0.0f &&
            !RemoteMotion.spectator(state, remote) &&
            !BlockView.climbable(
                blocks,
                BlockPos.containing(
                    RemoteMotion.vector(remote.position)
                ),
                (remote.flags & 0x80) != 0
            )
        ) {
            RemoteMotion.velocity(
                remote,
                RemoteMotion.vector(remote.velocity).add(
                    x,
                    0.0,
                    z
                )
            );
        }
    }

    private static String rule(State state, String name) {
        var team = state.entities.teams.get(name);
        return team == null ? "ALWAYS" : team.collision();
    }
}
