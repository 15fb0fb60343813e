/*
 * Tracks, per receiving client, which entity ids are players and which fishing bobbers they own,
 * from the spawn, destroy, player-info, metadata and respawn packets that ahead sees going out.
 * caught records where a bobber stood when it pulled a player, storing it in that player's own
 * Hooks on its channel event loop. When a REEL status then goes out for a tracked bobber whose
 * latest metadata says it holds the receiving player, ahead returns destroy, spawn and metadata
 * packets that recreate it at that pull position with zero velocity. Tracking starts with a
 * written JOIN_GAME and ends with disconnected. Packets without a registered wrapper are decoded
 * from a duplicate of the event buffer, peeking at cheap fields first.
 */
package ac.epsilon.session;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.channel.ChannelHelper;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import io.netty.buffer.ByteBuf;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerFishEvent;

final class FishingReels {

	/**
	 * Metadata index whose integer value names the entity a bobber has hooked; assigned watches it
	 * to set holdsPlayer.
	 */
	private static final int DATA_HOOKED_ENTITY = 8;

	/**
	 * Entity status byte that ahead treats as a bobber reeling in; other statuses change nothing.
	 */
	private static final byte REEL = 31;

	/**
	 * One Hooks per user, created on a written JOIN_GAME and dropped by disconnected; the map
	 * itself is concurrent, while each Hooks uses plain collections.
	 */
	private final Map<User, Hooks> players = new ConcurrentHashMap<>();

	/**
	 * Only a CAUGHT_ENTITY event goes on, and only if its caught entity is a Player that the hook
	 * still reports as hooked. The pull is stored under the caught player's own user, so only that
	 * player's Hooks ever receives it.
	 */
	void caught(final PlayerFishEvent event) {
		if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY
			|| !(event.getCaught() instanceof final Player caught)) return;

		final FishHook hook = event.getHook();
		if (!caught.equals(hook.getHookedEntity())) return;

		/* Only a hook that neither carries passengers nor rides anything is tracked. */
		if (!hook.getPassengers().isEmpty() || hook.isInsideVehicle()) return;

		// Without a PacketEvents user or channel the event is dropped, because the pull must be
		// handed to that channel's event loop.
		final User user = PacketEvents.getAPI().getPlayerManager().getUser(caught);
		final Object channel = user == null ? null : user.getChannel();
		if (channel == null) return;

		// Id and position are captured before the hop to the event loop, so the stored point is
		// where the hook stood when the event fired.
		final int id = hook.getEntityId();
		final Location at = hook.getLocation();
		final Vector3d pulledFrom = new Vector3d(at.getX(), at.getY(), at.getZ());

		// Hooks is updated from the channel's event loop rather than the calling thread. A missing
		// Hooks (no JOIN_GAME yet, or after disconnect) or an untracked hook id drops the pull.
		ChannelHelper.runInEventLoop(channel, () -> {
			final Hooks hooks = players.get(user);
			if (hooks != null) hooks.pulled(id, pulledFrom);
		});
	}

	/**
	 * Updates the user's Hooks from one outgoing packet and returns packets to add for it, usually
	 * none. When the event is cancelled, written is false and state-changing packets leave
	 * tracking alone.
	 */
	List<PacketWrapper<?>> ahead(final User user, final PacketSendEvent event) {
		final PacketTypeCommon type = event.getPacketType();
		final boolean written = !event.isCancelled();

		// A written JOIN_GAME starts a fresh Hooks keyed to the user's own entity id, replacing
		// any previous one along with everything it tracked.
		if (type == PacketType.Play.Server.JOIN_GAME) {
			if (written) players.put(user, new Hooks(user.getEntityId()));
			return List.of();
		}

		final Hooks hooks = players.get(user);
		// Until a JOIN_GAME has been written there is nothing to track, so every packet is
		// ignored.
		if (hooks == null) return List.of();
		if (type == PacketType.Play.Server.SPAWN_ENTITY && written) {
			spawned(user, event, hooks);
		} else if (type == PacketType.Play.Server.DESTROY_ENTITIES && written) {
			if (event.getLastUsedWrapper() instanceof final WrapperPlayServerDestroyEntities packet) {
				for (final int id : packet.getEntityIds()) hooks.removed(id);
			} else {
				final ByteBuf body = body(event);
				for (int count = ByteBufHelper.readVarInt(body); count > 0; count--) {
					hooks.removed(ByteBufHelper.readVarInt(body));
				}
			}
		} else if (type == PacketType.Play.Server.PLAYER_INFO_UPDATE && written) {
			playerInfoUpdated(user, event, hooks);
		} else if (type == PacketType.Play.Server.PLAYER_INFO_REMOVE && written) {
			if (event.getLastUsedWrapper() instanceof final WrapperPlayServerPlayerInfoRemove packet) {
				for (final UUID profile : packet.getProfileIds()) hooks.playerInfoRemoved(profile);
			} else {
				// Raw removals are a VarInt count followed by UUIDs of two longs each, most
				// significant first.
				final ByteBuf body = body(event);
				for (int count = ByteBufHelper.readVarInt(body); count > 0; count--) {
					hooks.playerInfoRemoved(new UUID(body.readLong(), body.readLong()));
				}
			}
		} else if (hooks.isEmpty()) {
			return List.of();
		} else if (type == PacketType.Play.Server.ENTITY_METADATA && written) {
			final WrapperPlayServerEntityMetadata packet;
			if (event.getLastUsedWrapper() instanceof final WrapperPlayServerEntityMetadata registered) {
				packet = registered;
			} else {
				// For a raw packet the entity id is peeked first, so metadata for untracked
				// entities is never fully parsed.
				if (!hooks.tracks(ByteBufHelper.readVarInt(body(event)))) return List.of();
				packet = read(user, event, new WrapperPlayServerEntityMetadata(0, List.of()));
			}
			hooks.assigned(packet.getEntityId(), packet.getEntityMetadata());
		} else if (type == PacketType.Play.Server.RESPAWN && written) {
			hooks.respawned();
		} else if (type == PacketType.Play.Server.ENTITY_STATUS) {
			final int hook;
			final int status;
			if (event.getLastUsedWrapper() instanceof final WrapperPlayServerEntityStatus packet) {
				hook = packet.getEntityId();
				status = packet.getStatus();
			} else {
				// The raw status body is a four-byte int entity id followed by a single status
				// byte, not VarInts.
				final ByteBuf body = body(event);
				hook = body.readInt();
				status = body.readByte();
			}

			// reeled runs even for a cancelled packet, so a cancelled REEL still consumes its
			// pull, but the replacement is handed back only when the packet is written.
			if (status == REEL) {
				final List<PacketWrapper<?>> replacement = hooks.reeled(hook);
				return written ? replacement : List.of();
			}
		}

		return List.of();
	}

	void disconnected(final User user) {
		players.remove(user);
	}

	/**
	 * Bobbers go to hookSpawned with the spawn packet's data value as their owner entity id;
	 * everything else goes to spawned. On the raw path only id, UUID and type are read, and a full
	 * parse happens only for a bobber.
	 */
	private static void spawned(
		final User user,
		final PacketSendEvent event,
		final Hooks hooks
	) {
		final WrapperPlayServerSpawnEntity packet;
		if (event.getLastUsedWrapper() instanceof final WrapperPlayServerSpawnEntity registered) {
			packet = registered;
		} else {
			final ByteBuf body = body(event);
			final int id = ByteBufHelper.readVarInt(body);
			final UUID uuid = new UUID(body.readLong(), body.readLong());
			final EntityType entity = EntityTypes.getById(
				event.getServerVersion().toClientVersion(),
				ByteBufHelper.readVarInt(body)
			);

			if (entity != EntityTypes.FISHING_BOBBER) {
				hooks.spawned(id, uuid, entity);
				return;
			}

			// Blank wrapper whose fields read() overwrites from the duplicated body.
			packet = read(user, event, new WrapperPlayServerSpawnEntity(
				0,
				Optional.empty(),
				entity,
				Vector3d.zero(),
				0f,
				0f,
				0f,
				0,
				Optional.empty()
			));
		}

		if (packet.getEntityType() == EntityTypes.FISHING_BOBBER) {
			hooks.hookSpawned(packet.getEntityId(), packet.getUUID(), packet.getData());
		} else {
			hooks.spawned(
				packet.getEntityId(),
				packet.getUUID().orElse(null),
				packet.getEntityType()
			);
		}
	}

	/**
	 * Records the profile id of every entry in a written update that carries ADD_PLAYER; spawned
	 * later accepts a player entity only if its UUID was recorded here. On the raw path, a packet
	 * whose first body byte has its lowest bit clear is skipped before any full parse.
	 */
	private static void playerInfoUpdated(
		final User user,
		final PacketSendEvent event,
		final Hooks hooks
	) {
		final WrapperPlayServerPlayerInfoUpdate packet;
		if (event.getLastUsedWrapper() instanceof final WrapperPlayServerPlayerInfoUpdate registered) {
			packet = registered;
		} else {
			if ((body(event).readByte() & 1) == 0) return;
			packet = read(user, event, new WrapperPlayServerPlayerInfoUpdate(
				EnumSet.noneOf(WrapperPlayServerPlayerInfoUpdate.Action.class),
				List.of()
			));
		}

		if (!packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER)) return;
		for (final WrapperPlayServerPlayerInfoUpdate.PlayerInfo entry : packet.getEntries()) {
			hooks.playerInfoAdded(entry.getProfileId());
		}
	}

	/**
	 * Destroy comes first, so the spawn of the same id follows removal of the old entity, and
	 * metadata comes last, once the entity exists. Example: hook 120 owned by entity 41 and pulled
	 * at (10, 64, -3) yields destroy 120, a spawn of 120 at (10, 64, -3) with data 41 and zero
	 * velocity, then metadata for 120.
	 */
	private static List<PacketWrapper<?>> replacement(
		final int hook,
		final Optional<UUID> uuid,
		final Vector3d at,
		final int owner,
		final List<EntityData<?>> data
	) {
		return List.of(
			new WrapperPlayServerDestroyEntities(hook),
			new WrapperPlayServerSpawnEntity(
				hook,
				uuid,
				EntityTypes.FISHING_BOBBER,
				at,
				0f,
				0f,
				0f,
				owner,
				Optional.of(Vector3d.zero())
			),
			new WrapperPlayServerEntityMetadata(hook, data)
		);
	}

	/**
	 * The duplicate shares the event's bytes but has its own reader index, so peeking here leaves
	 * the event's buffer positioned for whoever reads it next.
	 */
	private static ByteBuf body(final PacketSendEvent event) {
		return ((ByteBuf) event.getByteBuf()).duplicate();
	}

	/**
	 * Decodes a fresh duplicate using the user's client version, the event's server version and
	 * the user as registry holder. Each call therefore starts at the event buffer's position,
	 * unaffected by any earlier peek.
	 */
	private static <T extends PacketWrapper<?>> T read(
		final User user,
		final PacketSendEvent event,
		final T blank
	) {
		blank.setBuffer(body(event));
		blank.setClientVersion(user.getClientVersion());
		blank.setServerVersion(event.getServerVersion());
		blank.setRegistryHolder(user);
		blank.read();
		return blank;
	}

	/**
	 * Per-user tracking: player is the user's own entity id, playerInfos the profiles announced
	 * with ADD_PLAYER, players the entity ids of spawned players (starting with the user), hooks
	 * the bobbers those players own, and pulls the last pull position per tracked hook. It uses
	 * plain collections, so only one thread may touch it at a time.
	 */
	static final class Hooks {
		private final int player;
		private final Set<UUID> playerInfos = new HashSet<>();
		private final Set<Integer> players = new HashSet<>();
		private final Map<Integer, Hook> hooks = new HashMap<>();
		private final Map<Integer, Vector3d> pulls = new HashMap<>();

		Hooks(final int player) {
			this.player = player;
			players.add(player);
		}

		boolean isEmpty() {
			return hooks.isEmpty();
		}

		boolean tracks(final int id) {
			return hooks.containsKey(id);
		}

		void playerInfoAdded(final UUID profile) {
			playerInfos.add(profile);
		}

		void playerInfoRemoved(final UUID profile) {
			playerInfos.remove(profile);
		}

		/**
		 * A player entity whose UUID was never announced is ignored outright, leaving any existing
		 * state for that id untouched. Otherwise the id's old state is cleared first, because ids
		 * can be reused, and players join the owner set that hookSpawned checks.
		 */
		void spawned(final int id, final UUID uuid, final EntityType type) {
			if (type == EntityTypes.PLAYER && !playerInfos.contains(uuid)) return;
			removed(id);

			if (type == EntityTypes.PLAYER) players.add(id);
		}

		/**
		 * Example: owner 41, after player 41 spawned, is tracked; owner 77, an unseen or
		 * non-player entity, is not. Any earlier state under the bobber's id is cleared either
		 * way.
		 */
		void hookSpawned(final int id, final Optional<UUID> uuid, final int owner) {
			removed(id);

			if (players.contains(owner)) {
				hooks.put(id, new Hook(uuid, owner));
			}
		}

		/**
		 * Merges metadata into a tracked hook, keeping the newest entry per index. The TreeMap
		 * keeps entries in ascending index order, and that is the order the replacement metadata
		 * later sends.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		void assigned(final int id, final List<EntityData<?>> values) {
			final Hook hook = hooks.get(id);
			if (hook == null) return;

			for (final EntityData<?> value : values) {
				hook.data.put(value.getIndex(), copy(value));
				/* The hooked entity value is the entity id plus one. */
				if (value.getIndex() == DATA_HOOKED_ENTITY) {
					// Example: with player 41, a value of 42 sets holdsPlayer, while 0, any other
					// id or a non-Integer clears it, so the flag follows the latest value at this
					// index.
					hook.holdsPlayer = value.getValue() instanceof final Integer hooked
						&& hooked == player + 1;
				}
			}
		}

		/**
		 * Forgets the id in every role at once, so a reused id starts clean whether it was a
		 * player, a hook or had a pending pull.
		 */
		void removed(final int id) {
			players.remove(id);
			hooks.remove(id);
			pulls.remove(id);
		}

		/**
		 * After a respawn no hook holds the user until new metadata says so, so an older pull
		 * cannot trigger a replacement.
		 */
		void respawned() {
			for (final Hook hook : hooks.values()) hook.holdsPlayer = false;
		}

		/**
		 * Pulls for untracked bobbers are dropped; a later pull for the same hook replaces the
		 * earlier one.
		 */
		void pulled(final int hook, final Vector3d at) {
			if (tracks(hook)) pulls.put(hook, at);
		}

		/**
		 * The pull is removed before any check, so each pull serves at most one REEL. A
		 * replacement is built only for a tracked hook that holds the user, using a snapshot of
		 * its metadata so that later assigned calls cannot change it.
		 */
		List<PacketWrapper<?>> reeled(final int id) {
			final Vector3d at = pulls.remove(id);
			final Hook hook = hooks.get(id);
			if (at == null || hook == null || !hook.holdsPlayer) return List.of();

			return replacement(id, hook.uuid, at, hook.owner, List.copyOf(hook.data.values()));
		}

		/**
		 * Builds a new EntityData with the same index, type and value reference, so the stored
		 * entry is not the packet's own EntityData object.
		 */
		private static <T> EntityData<T> copy(final EntityData<T> value) {
			return new EntityData<>(value.getIndex(), value.getType(), value.getValue());
		}

	}

	/**
	 * One tracked bobber: owner is the entity id from its spawn data, data the latest metadata per
	 * index, and holdsPlayer whether the last hooked-entity value pointed at the user.
	 */
	private static final class Hook {
		private final Optional<UUID> uuid;
		private final int owner;
		private final Map<Integer, EntityData<?>> data = new TreeMap<>();
		private boolean holdsPlayer;

		private Hook(final Optional<UUID> uuid, final int owner) {
			this.uuid = uuid;
			this.owner = owner;
		}
	}
}
