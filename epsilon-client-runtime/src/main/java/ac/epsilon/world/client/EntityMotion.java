/*
 * Turns remote movement updates into changes on a live client Entity and keeps the player's
 * vehicle in step. receive dispatches on the update type: Move and Sync rebase the entity's
 * position codec, Teleport resolves relative flags into absolute values, and Velocity sets motion.
 * Three things decide between interpolating an entity and placing it at once: whether it is owned
 * locally, whether it is in the level's ticking set, and whether it would jump more than 64 units.
 * positionLocalPassenger carries the local player along after a direct placement. correct and
 * receive can each leave a VehicleMove built by moveVehicle in level.state.vehicleReply.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.player.VehicleMove;
import ac.epsilon.session.Motion;
import ac.epsilon.sim.Vec3;

import java.util.Optional;
import java.util.Set;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/// Applies position-related remote updates to an Entity.
/// Entity events are passed to the entity itself, apart from a few ignored ids.
final class EntityMotion {
	private EntityMotion() {
	}

	/**
	 * Returns true for the four handled update types and false for any other update, so the caller
	 * can handle it elsewhere. An owned entity's Move or Sync also counts as handled, even though
	 * it only rebases the codec.
	 */
	static boolean receive(Entity entity, Entities.RemoteUpdate packet) {
		WorldView level = (WorldView) entity.level();
		switch (packet) {
			case Entities.Move move -> {
				// An owned entity keeps its own position. Only the codec base follows the remote
				// delta, so later deltas decode against it.
				if (entity.isLocalInstanceAuthoritative()) {
					Vec3 delta = move.delta();
					// Each axis is scaled by 4096 and cast to long, truncating toward zero: an x
					// delta of 0.5 becomes 2048, 0.0003 becomes 1 and -0.0001 becomes 0.
					net.minecraft.world.phys.Vec3 position = delta == null ? entity.getPositionCodec().decode(0, 0, 0)
						: entity.getPositionCodec().decode(
						(long) (delta.x() * 4096), (long) (delta.y() * 4096), (long) (delta.z() * 4096));
					entity.getPositionCodec().setBase(position);
					return true;
				}
				// Position stays empty without a delta, so a rotation-only Move passes only
				// angles. A Move with neither skips moveOrInterpolateTo but still sets onGround.
				Optional<net.minecraft.world.phys.Vec3> targetPosition = Optional.empty();
				if (move.delta() != null) {
					Vec3 delta = move.delta();
					net.minecraft.world.phys.Vec3 position = entity.getPositionCodec().decode(
						(long) (delta.x() * 4096), (long) (delta.y() * 4096), (long) (delta.z() * 4096));
					entity.getPositionCodec().setBase(position);
					targetPosition = Optional.of(position);
				}
				if (targetPosition.isPresent() || move.yaw() != null) {
					entity.moveOrInterpolateTo(targetPosition,
						Optional.ofNullable(move.yaw()), Optional.ofNullable(move.pitch()));
				}
				entity.setOnGround(move.onGround());
			}
			case Entities.Sync sync -> {
				net.minecraft.world.phys.Vec3 position = RemoteActor.vector(sync.position());
				// The base is updated before the ownership check, so owned entities still decode
				// later Move deltas against the synced position.
				entity.getPositionCodec().setBase(position);
				if (entity.isLocalInstanceAuthoritative()) return true;
				// 64 * 64 is 4096, a squared distance. Entities more than 64 units away, or not in
				// the ticking set, are snapped rather than interpolated.
				boolean farAway = entity.position().distanceToSqr(position) > 64 * 64;
				if (!level.state.entities.ticking.contains(entity.getId()) || farAway) {
					entity.snapTo(position, sync.yaw(), sync.pitch());
				} else {
					entity.moveOrInterpolateTo(position, sync.yaw(), sync.pitch());
				}
				// The local player is repositioned on this entity at once only when no
				// interpolation is pending.
				if (!entity.isInterpolating()) {
					EntityMotion.positionLocalPassenger(entity, level);
				}
				entity.setOnGround(sync.onGround());
			}
			case Entities.Teleport teleport -> {
				Motion.Spot change = teleport.change();
				// Relative.unpack turns the packed mask into the flag set that calculateAbsolute
				// combines with the current state.
				Set<Relative> relatives = Relative.unpack(change.relatives().getFullMask());
				PositionMoveRotation target = new PositionMoveRotation(
					new net.minecraft.world.phys.Vec3(change.x(), change.y(), change.z()),
					new net.minecraft.world.phys.Vec3(change.dx(), change.dy(), change.dz()),
					change.yaw(), change.pitch());
				PositionMoveRotation current = PositionMoveRotation.of(entity);
				PositionMoveRotation computed = PositionMoveRotation.calculateAbsolute(current, target, relatives);
				boolean ticking = level.state.entities.ticking.contains(entity.getId());
				// True when this side does not own the entity or when any axis is relative.
				boolean notOwnedOrRelative = !entity.isLocalInstanceAuthoritative()
					|| relatives.contains(Relative.X) || relatives.contains(Relative.Y) || relatives.contains(Relative.Z);
				// 4096 is 64 squared, the same 64-unit jump limit that Sync uses.
				boolean farAway = current.position().distanceToSqr(computed.position()) > 4096;
				// Interpolation is used for ticking entities, for entities not owned here, or for
				// relative moves, but any jump over 64 units is applied directly.
				boolean interpolate = ticking || notOwnedOrRelative;
				boolean smooth = interpolate && !farAway;
				if (smooth) {
					entity.moveOrInterpolateTo(computed.position(), computed.yRot(), computed.xRot());
					entity.setDeltaMovement(computed.deltaMovement());
				} else {
					entity.setPos(computed.position());
					entity.setDeltaMovement(computed.deltaMovement());
					entity.setYRot(computed.yRot());
					entity.setXRot(computed.xRot());
					// The previous-tick position and rotation are run through the same target and
					// flags, with zero motion, so they move with the entity rather than keeping
					// their pre-teleport values.
					PositionMoveRotation old = PositionMoveRotation.calculateAbsolute(
						new PositionMoveRotation(entity.oldPosition(), net.minecraft.world.phys.Vec3.ZERO,
							entity.yRotO, entity.xRotO),
						target, relatives);
					entity.setOldPosAndRot(old.position(), old.yRot(), old.xRot());
				}
				entity.setOnGround(teleport.onGround());
				// positionLocalPassenger runs only after a direct placement, and it moves the
				// player even on unowned entities. The vehicle reply is stored only when the
				// entity is owned here.
				if (!smooth && EntityMotion.positionLocalPassenger(entity, level) && entity.isLocalInstanceAuthoritative()) {
					level.state.vehicleReply = EntityMotion.moveVehicle(entity);
				}
			}
			case Entities.Velocity velocity -> entity.lerpMotion(RemoteActor.vector(velocity.velocity()));
			default -> {
				return false;
			}
		}
		return true;
	}

	static void event(Entity entity, byte id) {
		switch (id) {
			// These events are ignored; all others go to the entity.
			case 21, 35, 63 -> {
			}
			default -> entity.handleEntityEvent(id);
		}
	}

	/**
	 * Returns false without touching the player when the entity state has proven the player
	 * unmounted, or when the player is not carried by this entity, directly or through other
	 * passengers. True means the player was placed on it.
	 */
	static boolean positionLocalPassenger(Entity entity, WorldView level) {
		if (level.state.entities.provenUnmounted()) return false;
		Actor player = level.player();
		if (!entity.hasIndirectPassenger(player)) return false;
		entity.positionRider(player);
		player.setOldPosAndRot();
		return true;
	}

	/**
	 * Applies a server correction to the root vehicle the player rides, but only when that vehicle
	 * is owned locally. Riding nothing makes the root vehicle the player itself, and the call
	 * returns early.
	 */
	static void correct(WorldView level, Entities.VehicleCorrection packet) {
		Actor player = level.player();
		Entity vehicle = player.getRootVehicle();
		if (vehicle == player || !vehicle.isLocalInstanceAuthoritative()) return;
		net.minecraft.world.phys.Vec3 position = RemoteActor.vector(packet.position());
		// While interpolating, the correction is compared with the interpolation target rather
		// than the shown position, so a correction matching the pending target leaves it running.
		// Any gap above 1.0E-5 cancels it and snaps.
		net.minecraft.world.phys.Vec3 current = vehicle.isInterpolating() ? vehicle.getInterpolation().position()
			: vehicle.position();
		if (position.distanceTo(current) > 1.0E-5F) {
			if (vehicle.isInterpolating()) vehicle.getInterpolation().cancel();
			vehicle.absSnapTo(position.x, position.y, position.z, packet.yRot(), packet.xRot());
		}
		// A reply is stored even when no snap was needed.
		level.state.vehicleReply = EntityMotion.moveVehicle(vehicle);
	}

	/**
	 * The serverbound packet is only built to read the vehicle's position, rotation and ground
	 * flag from it. Nothing is sent here.
	 */
	static VehicleMove moveVehicle(Entity vehicle) {
		ServerboundMoveVehiclePacket packet = ServerboundMoveVehiclePacket.fromEntity(vehicle);
		return new VehicleMove(packet.position().x, packet.position().y, packet.position().z,
			packet.yRot(), packet.xRot(), packet.onGround());
	}
}
