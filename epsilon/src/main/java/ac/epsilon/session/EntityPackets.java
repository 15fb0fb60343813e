/*
 * Turns recorded play packets into entity and interaction events for one session. consume tests
 * the packet type against a chain of branches. Each branch decodes the record with Packets.read,
 * using the session's profile and registries. Server-side results go through update into the
 * player's update queue, each stamped with session.confirm().sent(); client actions go to
 * session.interact. metadata converts an entity metadata packet into an Entities.Data without
 * queueing it, and vector copies library vectors into Vec3.
 */
package ac.epsilon.session;

import ac.epsilon.entity.Entities;
import ac.epsilon.inventory.Inventory;
import ac.epsilon.inventory.Item;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.Updates;
import ac.epsilon.sim.Vec3;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSpectate;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSpectateEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAttachEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCamera;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerProjectilePower;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerVehicleMove;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Only static members; the private constructor keeps the class from being created.
 */
final class EntityPackets {
    private EntityPackets() {
    }

    /**
     * The branches are tested in order with reference equality on the type constant, and a type
     * that matches none is ignored without error. Each branch passes a freshly built wrapper to
     * Packets.read and uses the getters of the returned packet.
     */
    static void consume(Session session, PacketTypeCommon type, Tape.Record record) {
        Profile profile = session.profile();
        Registries registries = session.registries();
        if (type == PacketType.Play.Server.PLAYER_INFO_UPDATE) {
            var packet = Packets.read(new WrapperPlayServerPlayerInfoUpdate(EnumSet.noneOf(WrapperPlayServerPlayerInfoUpdate.Action.class), List.of()), profile, record, registries);
            // The three action flags apply to every entry in the packet, so every player listed
            // gets the same kinds of update.
            boolean adding = packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER);
            boolean mode = packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE);
            boolean listed = packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED);
            for (var entry : packet.getEntries()) {
                // A Profile update is queued when players are added or game mode changes; the name
                // is set only with ADD_PLAYER and the mode only with UPDATE_GAME_MODE, the rest
                // stay null. For example, a packet with just UPDATE_GAME_MODE yields Profile(id,
                // null, mode) for each entry.
                if (adding || mode) {
                    update(session, new Entities.Profile(entry.getProfileId(), adding ? entry.getGameProfile().getName() : null, mode ? entry.getGameMode() : null));
                }
                // Listed is queued separately after Profile, so an entry with both ADD_PLAYER and
                // UPDATE_LISTED produces two updates in that order; entries with none of the three
                // actions produce nothing.
                if (listed) {
                    update(session, new Entities.Listed(entry.getProfileId(), entry.isListed()));
                }
            }
        } else if (type == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
            var packet = Packets.read(new WrapperPlayServerPlayerInfoRemove(List.of()), profile, record, registries);
            // Queues one RemoveProfile per UUID, in the packet's order.
            packet.getProfileIds().forEach(uuid -> update(session, new Entities.RemoveProfile(uuid)));
        } else if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            var packet = Packets.read(new WrapperPlayServerSpawnEntity(0, Optional.empty(), EntityTypes.PLAYER, Vector3d.zero(), 0.0f, 0.0f, 0.0f, 0, Optional.empty()), profile, record, registries);
            // Spawns fall into three kinds: players, wind charges (which carry the packet's data
            // field but no head yaw), and everything else (which keeps the type name as a string).
            // A missing UUID makes orElseThrow throw NoSuchElementException, while a missing
            // velocity becomes zero.
            if (packet.getEntityType() == EntityTypes.PLAYER) {
                update(session, new Entities.Spawn(packet.getEntityId(), packet.getUUID().orElseThrow(), vector(packet.getPosition()), packet.getYaw(), packet.getPitch(), packet.getHeadYaw(), vector(packet.getVelocity().orElse(Vector3d.zero()))));
            } else if (packet.getEntityType() == EntityTypes.WIND_CHARGE) {
                update(session, new Entities.ChargeSpawn(packet.getEntityId(), packet.getUUID().orElseThrow(), vector(packet.getPosition()), packet.getYaw(), packet.getPitch(), vector(packet.getVelocity().orElse(Vector3d.zero())), packet.getData()));
            } else {
                update(session, new Entities.OtherSpawn(packet.getEntityId(), packet.getUUID().orElseThrow(), packet.getEntityType().getName().toString(), vector(packet.getPosition()), packet.getYaw(), packet.getPitch(), packet.getHeadYaw(), vector(packet.getVelocity().orElse(Vector3d.zero())), packet.getData()));
            }
        } else if (type == PacketType.Play.Server.CAMERA) {
            var packet = Packets.read(new WrapperPlayServerCamera(0), profile, record, registries);
            update(session, new Entities.Camera(packet.getCameraId()));
        } else if (type == PacketType.Play.Server.SET_PASSENGERS) {
            var packet = Packets.read(new WrapperPlayServerSetPassengers(0, new int[0]), profile, record, registries);
            // The passenger ids are boxed into an immutable List<Integer>; an empty array gives an
            // empty list.
            update(session, new Entities.Passengers(packet.getEntityId(), Arrays.stream(packet.getPassengers()).boxed().toList()));
        } else if (type == PacketType.Play.Server.ATTACH_ENTITY) {
            var packet = Packets.read(new WrapperPlayServerAttachEntity(0, 0, true), profile, record, registries);
            // Records the link as attached entity first, holder second.
            update(session, new Entities.LeashLink(packet.getAttachedId(), packet.getHoldingId()));
        } else if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            var packet = Packets.read(new WrapperPlayServerDestroyEntities(new int[0]), profile, record, registries);
            // One MountsRemoved inventory update carrying every destroyed id is queued before any
            // per-entity Remove, so the queue sees the inventory change first.
            session.player().updates.packet(List.of(new Updates.InventoryUpdate(new Inventory.MountsRemoved(Arrays.stream(packet.getEntityIds()).boxed().toList()))), session.confirm().sent());
            for (var id : packet.getEntityIds()) {
                update(session, new Entities.Remove(id));
            }
        } else if (type == PacketType.Play.Server.ENTITY_EQUIPMENT) {
            var packet = Packets.read(new WrapperPlayServerEntityEquipment(0, List.of()), profile, record, registries);
            Map<EquipmentSlot, Item> equipment = new HashMap<>();
            // The item stacks come from session.items() for this same record, not from the decoded
            // packet, and they are matched to slots by position. The read must supply at least one
            // item per slot, or next() throws NoSuchElementException. If a slot repeats, the
            // HashMap keeps the last item.
            Iterator<Item> items = session.items().read(type, record).iterator();
            packet.getEquipment().forEach(slot -> equipment.put(slot.getSlot(), items.next()));
            // Everything goes out as a single EntityPacket for this entity id, carrying two update
            // lists built from the same equipment map. The first list holds Inventory.Equipment;
            // the second holds MountEquipment and Entities.Equipment.
            session.player().updates.packet(List.of(new Updates.EntityPacket(packet.getEntityId(), List.of(new Updates.InventoryUpdate(new Inventory.Equipment(equipment))), List.of(new Updates.InventoryUpdate(new Inventory.MountEquipment(packet.getEntityId(), equipment)), new Updates.EntityUpdate(new Entities.Equipment(packet.getEntityId(), equipment))))), session.confirm().sent());
        } else if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE) {
            var packet = Packets.read(new WrapperPlayServerEntityRelativeMove(0, 0.0, 0.0, 0.0, false), profile, record, registries);
            // This packet has no rotation, so yaw and pitch are passed as null next to the delta.
            update(session, new Entities.Move(packet.getEntityId(), new Vec3(packet.getDeltaX(), packet.getDeltaY(), packet.getDeltaZ()), null, null, packet.isOnGround()));
        } else if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION) {
            var packet = Packets.read(new WrapperPlayServerEntityRelativeMoveAndRotation(0, 0.0, 0.0, 0.0, 0.0f, 0.0f, false), profile, record, registries);
            update(session, new Entities.Move(packet.getEntityId(), new Vec3(packet.getDeltaX(), packet.getDeltaY(), packet.getDeltaZ()), packet.getYaw(), packet.getPitch(), packet.isOnGround()));
        } else if (type == PacketType.Play.Server.ENTITY_ROTATION) {
            var packet = Packets.read(new WrapperPlayServerEntityRotation(0, 0.0f, 0.0f, false), profile, record, registries);
            // The rotation-only case reuses Move with a null delta.
            update(session, new Entities.Move(packet.getEntityId(), null, packet.getYaw(), packet.getPitch(), packet.isOnGround()));
        } else if (type == PacketType.Play.Server.ENTITY_POSITION_SYNC) {
            var packet = Packets.read(new WrapperPlayServerEntityPositionSync(0, new EntityPositionData(Vector3d.zero(), Vector3d.zero(), 0.0f, 0.0f), false), profile, record, registries);
            var position = packet.getValues();
            // Unlike the relative moves, Sync carries an absolute position and reads the id
            // through getId.
            update(session, new Entities.Sync(packet.getId(), vector(position.getPosition()), position.getYaw(), position.getPitch(), packet.isOnGround()));
        } else if (type == PacketType.Play.Server.ENTITY_TELEPORT) {
            var packet = Packets.read(new WrapperPlayServerEntityTeleport(0, Vector3d.zero(), 0.0f, 0.0f, false), profile, record, registries);
            var pos = packet.getPosition();
            var velocity = packet.getDeltaMovement();
            // The position, rotation, delta movement and relative flags are packed into a
            // Motion.Spot whose first field is fixed at 0.
            update(session, new Entities.Teleport(packet.getEntityId(), new Motion.Spot(0, pos.x, pos.y, pos.z, packet.getYaw(), packet.getPitch(), velocity.x, velocity.y, velocity.z, packet.getRelativeFlags()), packet.isOnGround()));
        } else if (type == PacketType.Play.Server.VEHICLE_MOVE) {
            var packet = Packets.read(new WrapperPlayServerVehicleMove(Vector3d.zero(), 0.0f, 0.0f), profile, record, registries);
            // VehicleCorrection has no entity id; only position and rotation are taken.
            update(session, new Entities.VehicleCorrection(vector(packet.getPosition()), packet.getYaw(), packet.getPitch()));
        } else if (type == PacketType.Play.Server.ENTITY_HEAD_LOOK) {
            var packet = Packets.read(new WrapperPlayServerEntityHeadLook(0, 0.0f), profile, record, registries);
            update(session, new Entities.Head(packet.getEntityId(), packet.getHeadYaw()));
        } else if (type == PacketType.Play.Server.PROJECTILE_POWER) {
            var packet = Packets.read(new WrapperPlayServerProjectilePower(0, 0.0), profile, record, registries);
            update(session, new Entities.Power(packet.getEntityId(), packet.getPower()));
        } else if (type == PacketType.Play.Server.TEAMS) {
            var packet = Packets.read(new WrapperPlayServerTeams("", WrapperPlayServerTeams.TeamMode.CREATE, (WrapperPlayServerTeams.ScoreBoardTeamInfo) null, List.of()), profile, record, registries);
            // The switch covers all five team modes with no default. ADD_ENTITIES and
            // REMOVE_ENTITIES map to the player-named actions.
            Entities.TeamAction action = switch (packet.getTeamMode()) {
                case CREATE -> Entities.TeamAction.CREATE;
                case UPDATE -> Entities.TeamAction.UPDATE;
                case REMOVE -> Entities.TeamAction.REMOVE;
                case ADD_ENTITIES -> Entities.TeamAction.ADD_PLAYERS;
                case REMOVE_ENTITIES -> Entities.TeamAction.REMOVE_PLAYERS;
            };
            // Options exist only when the packet carries team info; otherwise null is passed. The
            // collision rule is kept as its enum name, and the boolean is bit 0x01 of the option
            // byte. For example, a byte of 3 gives 3 & 1 = 1, so true, and a byte of 2 gives
            // false.
            Entities.Team options = packet.getTeamInfo().map(info -> new Entities.Team(info.getCollisionRule().name(), (info.getOptionData().getByteValue() & 0x01) != 0)).orElse(null);
            // The player list is copied into an immutable list before it is queued.
            update(session, new Entities.TeamUpdate(packet.getTeamName(), action, options, List.copyOf(packet.getPlayers())));
        } else if (type == PacketType.Play.Client.SPECTATE) {
            var packet = Packets.read(new WrapperPlayClientSpectate(new UUID(0L, 0L)), profile, record, registries);
            // Client-sent packets go straight to session.interact instead of the update queue.
            session.interact(new Interaction.MenuTeleport(packet.getTargetUUID()));
        } else if (type == PacketType.Play.Client.SPECTATE_ENTITY) {
            var packet = Packets.read(new WrapperPlayClientSpectateEntity(0), profile, record, registries);
            // A packet with no entity id becomes a null target.
            session.interact(new Interaction.Spectate(packet.hasEntityId() ? packet.getEntityId() : null));
        } else if (type == PacketType.Play.Client.ATTACK) {
            var packet = Packets.read(new WrapperPlayClientAttack(0), profile, record, registries);
            session.interact(new Interaction.Attack(packet.getEntityId()));
        } else if (type == PacketType.Play.Client.INTERACT_ENTITY) {
            var packet = Packets.read(new WrapperPlayClientInteractEntity(0, InteractionHand.MAIN_HAND, Vector3d.zero(), false), profile, record, registries);
            // If the packet has no sneaking value, orElseThrow throws instead of assuming one.
            session.interact(new Interaction.UseEntity(packet.getEntityId(), packet.getHand(), vector(packet.getLocation()), packet.isSneaking().orElseThrow()));
        } else if (type == PacketType.Play.Client.PICK_ITEM_FROM_ENTITY) {
            var packet = Packets.read(new WrapperPlayClientPickItemFromEntity(0, false), profile, record, registries);
            session.interact(new Interaction.PickEntity(packet.getEntityId()));
        }
    }

    /**
     * Only four slots are extracted, each picked by index and checked by value type: 0 flags, 6
     * pose, 9 health and 14 bed position. An entry at one of those indices with a different value
     * type is skipped, as are all other entries. The whole packet body is still kept through
     * Packets.clientBody.
     */
    static Entities.Data metadata(WrapperPlayServerEntityMetadata packet, Profile profile, Tape.Record record) {
        List<Entities.Value> values = new ArrayList<>();
        for (EntityData<?> entry : packet.getEntityMetadata()) {
            if (entry.getIndex() == 0 && entry.getValue() instanceof Byte flags) {
                values.add(new Entities.Flags(flags));
            } else if (entry.getIndex() == 6 && entry.getValue() instanceof EntityPose pose) {
                values.add(new Entities.Pose(pose.name()));
            } else if (entry.getIndex() == 9 && entry.getValue() instanceof Float health) {
                values.add(new Entities.Health(health));
            } else if (entry.getIndex() == 14 && entry.getType() == EntityDataTypes.OPTIONAL_BLOCK_POSITION
                    && entry.getValue() instanceof Optional<?> bed) {
                // Packed block position: 26 bits x, 26 bits z, 12 bits y
                Long position = ((Optional<Vector3i>) bed).map(value -> ((long) (value.x & 0x3ffffff) << 38) | ((long) (value.z & 0x3ffffff) << 12) | (value.y & 0xfffL)).orElse(null);
                // Packing example: x=1, y=64, z=2 gives (1<<38)|(2<<12)|64 = 274877915200.
                // Negative coordinates are masked to their low bits within each field, and an
                // empty optional gives a null position.
                values.add(new Entities.Bed(position));
            }
        }
        // The extracted values keep the packet's entry order.
        return new Entities.Data(packet.getEntityId(), values, new Entities.Metadata(Packets.clientBody(packet, profile, record)));
    }

    /**
     * Each call queues a one-element list, stamped with the sent counter read at that moment, so
     * two calls in a row may carry different stamps if the counter moves between them.
     */
    static void update(Session session, Entities.Update update) {
        session.player().updates.packet(List.of(new Updates.EntityUpdate(update)), session.confirm().sent());
    }

    /**
     * Copies x, y and z one to one, with no rounding.
     */
    static Vec3 vector(Vector3d vector) {
        return new Vec3(vector.x, vector.y, vector.z);
    }
}
