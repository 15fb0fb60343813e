/*
 * Holds back the game-mode packets that take a client out of creative until its inventory contents
 * have been resent. defer cancels and copies each such packet, starting a handoff when the last
 * written mode was creative, and schedules prepare, which records the open menu, marks the handoff
 * READY on the event loop and triggers full resends. contents marks the first window-0 contents as
 * the point to send the held packets. written, fed each recorded packet, tracks the written game
 * mode and releases the handoff once the personal and open menus' contents are out. Failures close
 * the connection.
 */
package ac.epsilon.session;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;

import io.github.retrooper.packetevents.util.SpigotReflectionUtil;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class InventoryHandoff {

	/**
	 * PREPARING until prepare records the open menu on the event loop, READY until the first
	 * window-0 contents pass through contents(), and SENDING until release.
	 */
	private enum Stage { PREPARING, READY, SENDING }

	/**
	 * prefix holds packets to send before the contents packet in hand; last is true when that
	 * packet completes the handoff.
	 */
	record Content(List<PacketWrapper<?>> prefix, boolean last) {}

	/**
	 * permissions keeps copies of the cancelled game-mode packets in arrival order. active is
	 * volatile because prepare reads it on the server thread while release clears it elsewhere.
	 * lastMenu is the container id open when prepare ran, and personalWritten records that
	 * window-0 contents were written.
	 */
	private static final class Pending {
		private final List<PacketWrapper<?>> permissions = new ArrayList<>();
		private volatile boolean active = true;
		private Stage stage = Stage.PREPARING;

		private int lastMenu;

		private boolean personalWritten;
	}

	/**
	 * creative is the game mode as last written to the client and is set only by written();
	 * pending is non-null while a handoff runs.
	 */
	private static final class State {
		private boolean creative;
		private Pending pending;
	}

	private final JavaPlugin plugin;
	/**
	 * Entries are created lazily by defer and written and removed only by disconnected.
	 */
	private final Map<User, State> players = new ConcurrentHashMap<>();

	InventoryHandoff(final JavaPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Called for an outgoing packet before it is written; returns true when it cancelled the
	 * packet and kept a copy. Only ability packets and game-mode state changes can start a
	 * handoff. Own-player game-mode info updates are held only once a handoff runs, and they never
	 * start one because they report the current creative flag.
	 */
	boolean defer(final PacketSendEvent event) {
		final User user = event.getUser();
		final State state = players.computeIfAbsent(user, ignored -> new State());
		final PacketTypeCommon type = event.getPacketType();
		PacketWrapper<?> permission;
		boolean creative;

		if (type == PacketType.Play.Server.PLAYER_ABILITIES) {
			final WrapperPlayServerPlayerAbilities packet = new WrapperPlayServerPlayerAbilities(event);
			creative = packet.isInCreativeMode();
			// A new wrapper built from the parsed fields, so the held copy does not depend on the
			// cancelled event's buffer.
			permission = new WrapperPlayServerPlayerAbilities(
				packet.isInGodMode(),
				packet.isFlying(),
				packet.isFlightAllowed(),
				creative,
				packet.getFlySpeed(),
				packet.getFOVModifier()
			);
		} else if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
			final WrapperPlayServerChangeGameState packet = new WrapperPlayServerChangeGameState(event);
			if (packet.getReason() != WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE) return false;
			// The float is rounded to the nearest whole mode id, e.g. 0.9f plus 0.5 floors to 1,
			// and that id is compared with the creative id.
			creative = (int) Math.floor(packet.getValue() + 0.5f) == GameMode.CREATIVE.getId();
			permission = new WrapperPlayServerChangeGameState(packet.getReason(), packet.getValue());
		} else if (type == PacketType.Play.Server.PLAYER_INFO_UPDATE && state.pending != null) {
			final WrapperPlayServerPlayerInfoUpdate packet = new WrapperPlayServerPlayerInfoUpdate(event);
			if (!packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE)
				|| packet.getEntries().stream()
				.noneMatch(entry -> entry.getProfileId().equals(user.getUUID()))) return false;
			// Actions are cloned and entries copied, so the held packet shares neither with the
			// event.
			permission = new WrapperPlayServerPlayerInfoUpdate(
				packet.getActions().clone(),
				packet.getEntries().stream().map(WrapperPlayServerPlayerInfoUpdate.PlayerInfo::new).toList()
			);
			creative = state.creative;
		} else return false;

		// A handoff starts only when none is running, the last written state is creative and this
		// packet is not; prepare then runs on the server's main thread through the scheduler.
		if (state.pending == null && state.creative && !creative) {
			final Pending pending = new Pending();
			state.pending = pending;
			plugin.getServer().getScheduler().runTask(plugin, () -> prepare(user, pending));
		}

		// Every game-mode packet, including the one that started the handoff, is held until
		// contents() moves to SENDING; after that such packets pass through.
		if (state.pending != null && state.pending.stage != Stage.SENDING) {
			state.pending.permissions.add(permission);
			event.setCancelled(true);
			return true;
		}

		return false;
	}

	/**
	 * Returns early if the handoff has ended. If the player is gone or now belongs to another
	 * user, the channel is closed; otherwise reflection records the open container's id and makes
	 * the personal and open menus resend their full contents.
	 */
	private void prepare(final User user, final Pending pending) {
		if (!pending.active) return;

		final Player player = plugin.getServer().getPlayer(user.getUUID());
		final Channel channel = (Channel) user.getChannel();
		if (player == null || PacketEvents.getAPI().getPlayerManager().getUser(player) != user) {
			channel.close();
			return;
		}

		try {
			final Object handle = SpigotReflectionUtil.getEntityPlayer(player);
			final Object personal = handle.getClass().getField("inventoryMenu").get(handle);
			final Field currentMenu = handle.getClass().getField("containerMenu");
			// If the personal inventory is the open menu it is closed first, and the field is read
			// again after that possible close.
			if (currentMenu.get(handle) == personal) player.closeInventory();

			final Object current = currentMenu.get(handle);
			final int lastMenu = current.getClass().getField("containerId").getInt(current);
			// Queued on the event loop before the resends below, so stage and lastMenu are in
			// place when those writes reach contents(); a handoff released in between is left
			// alone.
			channel.eventLoop().execute(() -> {
				if (pending.active) {
					pending.lastMenu = lastMenu;
					pending.stage = Stage.READY;
				}
			});

			final Method sendContents = personal.getClass().getMethod("sendAllDataToRemote");
			sendContents.invoke(personal);
			// The open menu is resent too when it differs, so that both window 0 and lastMenu
			// produce contents for written to wait on.
			if (current != personal) sendContents.invoke(current);
		} catch (final ReflectiveOperationException e) {
			// A reflection failure still reaches the finally block, whose check then closes the
			// connection.
			throw new IllegalStateException("could not synchronize native inventories", e);
		} finally {
			/* Runs after the queued writes; a handoff still active by then never completed. */
			channel.eventLoop().execute(() -> {
				if (pending.active) {
					plugin.getLogger().warning("inventory handoff produced no player contents for " + user.getName());
					user.closeConnection();
				}
			});
		}
	}

	/**
	 * Returns null for anything that is not a WINDOW_ITEMS belonging to a running handoff. The
	 * first window-0 packet after READY switches to SENDING and returns the held packets as its
	 * prefix, adding CloseWindow(0) when lastMenu is 0, since that packet alone then completes the
	 * handoff. Example: with lastMenu 5, window 0 carries the prefix and the later window-5 packet
	 * is marked last with an empty prefix.
	 */
	Content contents(final PacketSendEvent event) {
		final State state = players.get(event.getUser());
		if (state == null || state.pending == null
			|| event.getPacketType() != PacketType.Play.Server.WINDOW_ITEMS) return null;

		// Without a registered wrapper, the window id is the first VarInt of a duplicated body,
		// leaving the event's buffer untouched.
		final int menu = event.getLastUsedWrapper() instanceof final WrapperPlayServerWindowItems packet
			? packet.getWindowId()
			: ByteBufHelper.readVarInt(((ByteBuf) event.getByteBuf()).duplicate());
		final Pending pending = state.pending;

		if (pending.stage == Stage.READY && menu == 0) {
			pending.stage = Stage.SENDING;
			final List<PacketWrapper<?>> prefix = new ArrayList<>(pending.permissions);
			if (pending.lastMenu == 0) prefix.add(new WrapperPlayServerCloseWindow(0));
			return new Content(List.copyOf(prefix), pending.lastMenu == 0);
		}

		if (pending.stage == Stage.SENDING && menu == pending.lastMenu && menu != 0) {
			return new Content(List.of(), true);
		}

		return null;
	}

	/**
	 * True only between the switch to SENDING and release.
	 */
	boolean sending(final User user) {
		final State state = players.get(user);
		return state != null && state.pending != null && state.pending.stage == Stage.SENDING;
	}

	/**
	 * Called for each recorded packet after it was written. Server packets update creative from
	 * abilities, game-mode changes, join and respawn, so defer compares against what the client
	 * last received. While SENDING, window-items records mark window 0 as written and release the
	 * handoff once lastMenu's contents follow it, or at once when lastMenu is 0.
	 */
	void written(
		final User user,
		final Session session,
		final Tape.Record record
	) {
		if (record.kind() != Tape.Kind.SERVER_PACKET) return;
		final State state = players.computeIfAbsent(user, ignored -> new State());
		final Profile profile = session.profile();
		final PacketTypeCommon type = Packets.type(profile, record);
		if (type == PacketType.Play.Server.PLAYER_ABILITIES) {
			final WrapperPlayServerPlayerAbilities packet = Packets.read(
				new WrapperPlayServerPlayerAbilities(false, false, false, false, 0f, 0f), profile, record);
			state.creative = packet.isInCreativeMode();
		} else if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
			final WrapperPlayServerChangeGameState packet = Packets.read(
				new WrapperPlayServerChangeGameState(0, 0f), profile, record);
			if (packet.getReason() == WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE) {
				state.creative = (int) Math.floor(packet.getValue() + 0.5f) == GameMode.CREATIVE.getId();
			}
		} else if (type == PacketType.Play.Server.JOIN_GAME) {
			state.creative = Packets.join(profile, record, session.registries()).getGameMode() == GameMode.CREATIVE;
		} else if (type == PacketType.Play.Server.RESPAWN) {
			state.creative = Packets.respawn(profile, record, session.registries()).getGameMode() == GameMode.CREATIVE;
		}

		if (state.pending == null || state.pending.stage != Stage.SENDING
			|| type != PacketType.Play.Server.WINDOW_ITEMS) return;

		final ByteBuf bytes = Unpooled.wrappedBuffer(record.payload());
		try {
			// The payload begins with a VarInt that is skipped before the window id.
			ByteBufHelper.readVarInt(bytes);
			final int menu = ByteBufHelper.readVarInt(bytes);
			if (menu == 0) state.pending.personalWritten = true;
			// Example: with lastMenu 3, window 0 and then window 3 releases the handoff, but a
			// window-3 record before any window 0 does not.
			if (menu == state.pending.lastMenu && state.pending.personalWritten) release(user);
		} finally {
			// The wrapped buffer is released even if decoding throws.
			bytes.release();
		}
	}

	/**
	 * Clears pending and marks it inactive, so prepare and its final check back off, then returns
	 * a snapshot of the held packets; returns an empty list when no handoff runs. The call from
	 * written ignores the result.
	 */
	List<PacketWrapper<?>> release(final User user) {
		final State state = players.get(user);
		if (state == null || state.pending == null) return List.of();
		final Pending pending = state.pending;
		state.pending = null;
		pending.active = false;
		return List.copyOf(pending.permissions);
	}

	/**
	 * Ending the handoff first makes any queued prepare or final check see it as inactive before
	 * the state is dropped.
	 */
	void disconnected(final User user) {
		release(user);
		players.remove(user);
	}
}
