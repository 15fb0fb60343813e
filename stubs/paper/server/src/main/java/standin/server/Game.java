/* Stands in for the Paper server (not Paper's code): the game world, its players and the game's own commands. */
package standin.server;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAcknowledgeBlockChanges;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkBatchEnd;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.Action;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateViewPosition;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * A flat world (bedrock, dirt, stone; its floor at y -60) and the players in it, kept on the main thread:
 * join and leave, keep-alives, movement shown to the others, game modes, fishing rods, and the console
 * commands {@code players}, {@code perm} and {@code gamemode}.
 */
final class Game {

    static final double FLOOR = -60.0;
    private static final int VIEW = 4;
    private static final long KEEP_ALIVE = TimeUnit.SECONDS.toNanos(15);
    private static final byte[] COLUMN = column();

    final StandInServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Hook> hooks = new ArrayList<>();
    /** Permissions granted on the console, by lower-case player name; they last until the server stops. */
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    private Channel listener;
    private int nextEntityId = 1;
    private long keepAliveNanos = System.nanoTime();

    Game(StandInServer server) {
        this.server = server;
    }

    void listen(int port) {
        listener = Link.listen(this, group, port);
        StandInServer.LOG.info("Listening on 127.0.0.1:" + port);
    }

    /** Sends the players away and stops accepting connections. */
    void close() {
        for (ServerPlayer player : players) {
            player.link.send(new Packet(PacketType.Play.Server.DISCONNECT,
                    out -> out.writeComponent(Component.text("Server closed"))));
            // Only the sending side closes first: closing with the client's ticks unread would reset
            // the connection, and the client could lose the reason.
            ((SocketChannel) player.link.channel).shutdownOutput();
        }
        for (ServerPlayer player : players) {
            player.link.channel.closeFuture().awaitUninterruptibly(1000);
            player.link.channel.close();
        }
        if (listener != null) listener.close();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** A configured connection enters the world: the vanilla join sequence, then PlayerJoinEvent. */
    void join(Link link, String name, UUID id) {
        if (!link.channel.isActive()) return;
        // Players stand 4 blocks apart along x, so they never push one another.
        int place = 0;
        while (placeTaken(0.5 + 4 * place)) place++;
        ServerPlayer player = new ServerPlayer(link, name, id, nextEntityId++, grants(name), 0.5 + 4 * place, FLOOR, 0.5);
        link.player = player;
        players.add(player);
        server.players.put(id, player.bukkit);
        link.send(new WrapperPlayServerJoinGame(player.entityId, false, player.gameMode, null,
                List.of(ResourceLocation.minecraft("overworld")), null, new DimensionTypeRef.IdRef(0), Difficulty.NORMAL,
                "minecraft:overworld", 0L, 20, VIEW, VIEW, false, true, false, true, false, null, 0, 63, false));
        link.send(abilities(player.gameMode));
        link.send(new WrapperPlayServerPlayerPositionAndLook(player.x, player.y, player.z, 0f, 0f, (byte) 0, 1, false));
        link.send(new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.START_LOADING_CHUNKS, 0f));
        link.send(new WrapperPlayServerUpdateViewPosition(0, 0));
        link.send(new Packet(PacketType.Play.Server.CHUNK_BATCH_START, out -> { }));
        for (int x = -VIEW; x <= VIEW; x++) for (int z = -VIEW; z <= VIEW; z++) link.send(chunk(x, z));
        link.send(new WrapperPlayServerChunkBatchEnd((2 * VIEW + 1) * (2 * VIEW + 1)));
        player.inventoryMenu.sendAllDataToRemote();
        var listed = EnumSet.of(Action.ADD_PLAYER, Action.UPDATE_GAME_MODE, Action.UPDATE_LISTED);
        link.send(playerInfo(listed, players));
        for (ServerPlayer other : players) {
            if (other == player) continue;
            other.link.send(playerInfo(listed, List.of(player)));
            other.link.send(spawn(player));
            link.send(spawn(other));
        }
        StandInServer.LOG.info(name + " joined the game");
        // Whatever join message the event carries is dropped, whereas Paper broadcasts it to every
        // player.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player.bukkit));
    }

    private boolean placeTaken(double x) {
        return players.stream().anyMatch(player -> Math.abs(player.x - x) < 2);
    }

    void leave(Link link) {
        ServerPlayer player = link.player;
        if (player == null || !players.remove(player)) return;
        server.players.remove(player.id);
        if (player.hook != null) remove(player.hook);
        for (Hook hook : List.copyOf(hooks)) if (hook.hooked == player) remove(hook);
        broadcast(new WrapperPlayServerPlayerInfoRemove(List.of(player.id)));
        broadcast(new WrapperPlayServerDestroyEntities(player.entityId));
        // No PlayerQuitEvent is fired and no quit message reaches the others, whereas Paper does
        // both when a player leaves.
        StandInServer.LOG.info(player.name + " left the game");
    }

    /** The main thread's share of a tick: keep-alives, bobbers, and movement shown to the other players. */
    void tick() {
        long now = System.nanoTime();
        // Keep-alive replies are never read, so a silent client is never timed out, unlike
        // vanilla, which disconnects a player who leaves a keep-alive unanswered.
        if (now - keepAliveNanos >= KEEP_ALIVE) {
            keepAliveNanos = now;
            for (ServerPlayer player : players) player.link.send(new WrapperPlayServerKeepAlive(now));
        }
        for (Hook hook : hooks) {
            boolean free = hook.hooked == null;
            if (hook.tick(players)) broadcast(sync(hook.id, hook.x, hook.y, hook.z, 0f, 0f));
            if (free && hook.hooked != null) {
                List<EntityData<?>> data = List.of(new EntityData<>(8, EntityDataTypes.INT, hook.hooked.entityId + 1));
                broadcast(new WrapperPlayServerEntityMetadata(hook.id, data));
            }
        }
        for (ServerPlayer player : players) {
            if (!player.moved) continue;
            player.moved = false;
            var sync = sync(player.entityId, player.x, player.y, player.z, player.yaw, player.pitch);
            for (ServerPlayer other : players) if (other != player) other.link.send(sync);
        }
    }

    /** Applies a movement packet; the server never corrects it. */
    void moved(ServerPlayer player, WrapperPlayClientPlayerFlying packet) {
        var at = packet.getLocation();
        if (packet.hasPositionChanged() && (at.getX() != player.x || at.getY() != player.y || at.getZ() != player.z)) {
            player.x = at.getX();
            player.y = at.getY();
            player.z = at.getZ();
            player.moved = true;
        }
        if (packet.hasRotationChanged() && (at.getYaw() != player.yaw || at.getPitch() != player.pitch)) {
            player.yaw = at.getYaw();
            player.pitch = at.getPitch();
            player.moved = true;
        }
    }

    /**
     * The held item used: a fishing rod casts a bobber, or reels its bobber in. A bobber holding a player
     * fires PlayerFishEvent (CAUGHT_ENTITY) before its pull status (31) is queued to anyone. The client's
     * prediction sequence is acknowledged either way.
     */
    void use(ServerPlayer player, int sequence) {
        if (player.held().getType() == ItemTypes.FISHING_ROD) fish(player);
        player.link.send(new WrapperPlayServerAcknowledgeBlockChanges(sequence));
    }

    private void fish(ServerPlayer player) {
        Hook hook = player.hook;
        if (hook == null) {
            hook = new Hook(nextEntityId++, player);
            var cast = new PlayerFishEvent(player.bukkit, null, hook, PlayerFishEvent.State.FISHING);
            server.getPluginManager().callEvent(cast);
            if (cast.isCancelled()) return;
            player.hook = hook;
            hooks.add(hook);
            broadcast(new WrapperPlayServerSpawnEntity(hook.id, Optional.of(hook.uuid), EntityTypes.FISHING_BOBBER,
                    new Vector3d(hook.x, hook.y, hook.z), player.pitch, player.yaw, 0f, player.entityId,
                    Optional.of(new Vector3d(hook.dx, hook.dy, hook.dz))));
            return;
        }
        ServerPlayer caught = hook.hooked;
        var reel = new PlayerFishEvent(player.bukkit, caught == null ? null : caught.bukkit, hook,
                caught == null ? PlayerFishEvent.State.REEL_IN : PlayerFishEvent.State.CAUGHT_ENTITY);
        server.getPluginManager().callEvent(reel);
        if (reel.isCancelled()) return;
        if (caught != null) broadcast(new WrapperPlayServerEntityStatus(hook.id, 31));
        // The rod takes no durability loss here, whereas vanilla wears a survival player's rod
        // when a bobber is reeled in.
        remove(hook);
    }

    private void remove(Hook hook) {
        hooks.remove(hook);
        hook.owner.hook = null;
        broadcast(new WrapperPlayServerDestroyEntities(hook.id));
    }

    /** Changes the game mode as vanilla does: the client's mode, abilities, everyone's tab list, then the inventory. */
    void gameMode(ServerPlayer player, GameMode mode) {
        if (player.gameMode == mode) return;
        player.gameMode = mode;
        player.link.send(new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE,
                mode.getId()));
        player.link.send(abilities(mode));
        broadcast(playerInfo(EnumSet.of(Action.UPDATE_GAME_MODE), List.of(player)));
        player.inventoryMenu.sendAllDataToRemote();
    }

    /**
     * The game's own commands: {@code players}, {@code perm <player> [-]<permission>} (console only, online or not) and
     * {@code gamemode [player] <mode>} (a player needs minecraft.command.gamemode). False for other commands.
     */
    boolean command(CommandSender sender, String[] words) {
        boolean console = !(sender instanceof Player);
        switch (words[0].toLowerCase()) {
            case "players" -> {
                tell(sender, players.size() + " online");
                for (ServerPlayer player : players) {
                    tell(sender, "  " + player.name + " " + player.gameMode + " at " + player.x + " " + player.y + " "
                            + player.z + " " + player.permissions);
                }
            }
            case "perm" -> {
                String taken = words.length == 3 && words[2].startsWith("-") ? words[2].substring(1) : null;
                if (!console) tell(sender, "Only the console grants permissions.");
                else if (words.length != 3 || !words[1].matches("\\w{1,16}")) tell(sender, "Usage: perm <player> [-]<permission>");
                else if (taken != null) tell(sender, grants(words[1]).remove(taken) ? "Took " + taken + " from " + words[1]
                        : words[1] + " does not have " + taken);
                else tell(sender, grants(words[1]).add(words[2]) ? "Gave " + words[2] + " to " + words[1]
                        : words[1] + " already has " + words[2]);
            }
            case "gamemode" -> {
                GameMode mode = null;
                ServerPlayer target = console ? null : ((OnlinePlayer) sender).getHandle();
                // The mode and the player are accepted in either order, whereas vanilla's gamemode
                // command takes the mode first and the player after.
                if (words.length == 2) mode = mode(words[1]);
                else if (words.length == 3 && mode(words[1]) != null) {
                    mode = mode(words[1]);
                    target = find(words[2]);
                } else if (words.length == 3) {
                    mode = mode(words[2]);
                    target = find(words[1]);
                }
                if (!console && !sender.hasPermission("minecraft.command.gamemode")) {
                    tell(sender, "You may not change game modes.");
                } else if (mode == null || target == null) {
                    tell(sender, "Usage: gamemode [player] <survival|creative|adventure|spectator>");
                } else {
                    gameMode(target, mode);
                    tell(sender, "Set " + target.name + "'s game mode to " + mode.name().toLowerCase());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static GameMode mode(String name) {
        for (GameMode mode : GameMode.values()) if (mode.name().equalsIgnoreCase(name)) return mode;
        return null;
    }

    /** The permissions of a player, online or not; the set is shared with the online player. */
    private Set<String> grants(String name) {
        return grants.computeIfAbsent(name.toLowerCase(), ignored -> ConcurrentHashMap.newKeySet());
    }

    private ServerPlayer find(String name) {
        return players.stream().filter(player -> player.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static void tell(CommandSender sender, String text) {
        sender.sendMessage(Component.text(text));
    }

    private void broadcast(PacketWrapper<?> packet) {
        for (ServerPlayer player : players) player.link.send(packet);
    }

    private static WrapperPlayServerPlayerAbilities abilities(GameMode mode) {
        boolean creative = mode == GameMode.CREATIVE, spectator = mode == GameMode.SPECTATOR;
        return new WrapperPlayServerPlayerAbilities(creative || spectator, spectator, creative || spectator, creative,
                0.05f, 0.1f);
    }

    private static WrapperPlayServerPlayerInfoUpdate playerInfo(EnumSet<Action> actions, List<ServerPlayer> entries) {
        return new WrapperPlayServerPlayerInfoUpdate(actions, entries.stream().map(player ->
                new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(player.id, new UserProfile(player.id, player.name),
                        player.gameMode, true, 0)).toList());
    }

    private static WrapperPlayServerSpawnEntity spawn(ServerPlayer player) {
        return new WrapperPlayServerSpawnEntity(player.entityId, Optional.of(player.id), EntityTypes.PLAYER,
                new Vector3d(player.x, player.y, player.z), player.pitch, player.yaw, player.yaw, 0, Optional.empty());
    }

    private static WrapperPlayServerEntityPositionSync sync(int id, double x, double y, double z, float yaw, float pitch) {
        var at = new EntityPositionData(new Vector3d(x, y, z), Vector3d.zero(), yaw, pitch);
        return new WrapperPlayServerEntityPositionSync(id, at, y == FLOOR);
    }

    /** One chunk column of the flat world, without heightmaps, block entities or light. */
    private static Packet chunk(int x, int z) {
        return new Packet(PacketType.Play.Server.CHUNK_DATA, out -> {
            out.writeInt(x);
            out.writeInt(z);
            out.writeVarInt(0);
            out.writeByteArray(COLUMN);
            out.writeVarInt(0);
            // Light: four empty section masks, no sky and no block light arrays.
            for (int i = 0; i < 6; i++) out.writeVarInt(0);
        });
    }

    /**
     * The sections of every column from y -64 (24 sections): bedrock, two dirt, stone, air above. State ids
     * follow the shared block order, each block taking as many ids as blocks.txt gives it states.
     */
    private static byte[] column() {
        Map<String, Integer> first = new HashMap<>();
        try (var in = new BufferedReader(new InputStreamReader(Game.class.getResourceAsStream("/registries/blocks.txt"),
                StandardCharsets.UTF_8))) {
            int next = 0;
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.strip().split(" ");
                first.put(parts[0], next);
                next += parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        int[] layers = {first.get("bedrock"), first.get("dirt"), first.get("dirt"), first.get("stone")};
        int[] blocks = new int[4096];
        for (int i = 0; i < layers.length * 256; i++) blocks[i] = layers[i >> 8];
        ByteBuf buffer = Unpooled.buffer();
        PacketWrapper<?> out = PacketWrapper.createUniversalPacketWrapper(buffer, ServerVersion.V_26_1);
        Chunk_v1_18.write(out, new Chunk_v1_18(layers.length * 256, blocks, new int[64]));
        for (int section = 1; section < 24; section++) Chunk_v1_18.write(out, new Chunk_v1_18(0, new int[4096], new int[64]));
        return ByteBufHelper.copyBytes(buffer);
    }
}
