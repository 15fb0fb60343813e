/* Stands in for the Minecraft client (not its code): the bot's play thread, its ticks and its movement. */
package standin.bot;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChunkBatchAck;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The play thread. Each frame it handles the received bundles whole, replying in stream order, runs the
 * typed commands, then the ticks due on a fixed 50 ms schedule anchored to a millisecond clock (at most 10
 * a frame, the rest dropped, as the vanilla timer does). A tick sends what a vanilla client sends, its
 * movement computed with the vanilla client's float and double arithmetic for this flat world: open stone
 * ground whose top is y -60.
 */
final class Play {

    static final String HELP = "stand | walk [ticks] | look <yaw> <pitch> | swing | slot <0-8> | chat </command>"
            + " | cheat rise | cheat move | gamemode <mode> | cast | reel | quit";
    private static final double FLOOR = -60.0;
    /** The vanilla client's sine table: 65536 steps over one turn. */
    private static final float[] SIN = new float[65536];

    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i / 10430.378350470453);
    }

    private final Bot bot;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    // What the server told us.
    private int entityId = -1;
    private boolean joined;
    private boolean teleported;
    private boolean chunksLoading;
    private final Set<Long> chunks = new HashSet<>();
    private final ItemStack[] inventory = new ItemStack[46];
    /** Other entities' positions, and for bobbers their owner and the entity they hold (-1: none). */
    private final Map<Integer, double[]> entities = new HashMap<>();
    private final Map<Integer, int[]> hooks = new HashMap<>();
    /** The other players, in the order they spawned: the order the client ticks them, after itself. */
    private final Map<Integer, Remote> players = new LinkedHashMap<>();
    // The clock: ticks accounted for since start (ms), and ticks run.
    private long start;
    private long accounted;
    private long tick;
    private boolean loaded;
    private long loadedTick;
    // The body and what was last reported of it.
    private double x, y, z, dx, dy, dz;
    private float yaw, pitch;
    private boolean onGround;
    private double sentX, sentY, sentZ;
    private float reportedYaw, reportedPitch;
    private boolean reportedGround;
    private int reminder;
    // Input and queued actions.
    private boolean forward;
    private int walk;
    private long lastPress = -100;
    private long lastSwing = -100;
    private float[] look;
    private String cheat;
    private final ArrayDeque<Object> actions = new ArrayDeque<>();
    private int selected;
    private int sequence;

    Play(Bot bot) {
        this.bot = bot;
        Arrays.fill(inventory, ItemStack.EMPTY);
    }

    void run() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (IOException ignored) {
                // No more commands; the bot plays on.
            }
        }, "Commands");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long wait = joined ? Math.max(0, start + (accounted + 1) * 50 - now()) : 100;
            for (Object unit = bot.inbox.poll(wait, TimeUnit.MILLISECONDS); unit != null; unit = bot.inbox.poll()) {
                if (unit == Bot.CLOSED) {
                    Bot.print("connection closed");
                    return;
                }
                boolean before = joined;
                for (Object frame : (List<?>) unit) {
                    try {
                        handle((Bot.Frame) frame);
                    } catch (RuntimeException unreadable) {
                        Bot.print("could not handle " + ((Bot.Frame) frame).type() + ": " + unreadable);
                    }
                }
                // Ticking starts once the bundle with the join has been handled.
                if (!before && joined) start = now();
            }
            for (String command; (command = commands.poll()) != null; ) {
                if (!command(command.strip())) {
                    bot.flush();
                    bot.close();
                    return;
                }
            }
            bot.flush();
            if (!joined) continue;
            long due = (now() - start) / 50;
            long ticks = Math.min(10, due - accounted);
            accounted = due;
            for (int i = 0; i < ticks; i++) tick();
            bot.flush();
        }
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    /** One received play packet, between ticks; replies go out in stream order. */
    private void handle(Bot.Frame frame) {
        PacketTypeCommon type = frame.type();
        byte[] body = frame.body();
        PacketWrapper<?> in = Packet.in(body);
        // Only these play packets are read, and relative entity moves, block changes and the rest
        // are dropped. Other entities therefore move only on a teleport or a position sync, unlike
        // in a vanilla client.
        if (type == PacketType.Play.Server.JOIN_GAME) {
            entityId = in.readInt();
            joined = true;
            Bot.print("joined the game as entity " + entityId);
        } else if (type == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
            teleport(Packet.read(new WrapperPlayServerPlayerPositionAndLook(0, 0, 0, 0, 0, (byte) 0, 0, false), body));
        } else if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
            int reason = in.readUnsignedByte();
            float value = in.readFloat();
            if (reason == 13) chunksLoading = true;
            else if (reason == 3) Bot.print("game mode " + (int) value);
        } else if (type == PacketType.Play.Server.CHUNK_DATA) {
            chunks.add(chunk(in.readInt(), in.readInt()));
        } else if (type == PacketType.Play.Server.CHUNK_BATCH_END) {
            // Within the server's rate estimate whatever it has seen (7e6 ns per tick / 2e6 ns per chunk).
            bot.send(new WrapperPlayClientChunkBatchAck(3.5f));
        } else if (type == PacketType.Play.Server.PING) {
            bot.send(new WrapperPlayClientPong(in.readInt()));
        } else if (type == PacketType.Play.Server.KEEP_ALIVE) {
            bot.send(new WrapperPlayClientKeepAlive(in.readLong()));
        } else if (type == PacketType.Play.Server.SYSTEM_CHAT_MESSAGE) {
            Bot.print(Bot.plain(in.readComponent()));
        } else if (type == PacketType.Play.Server.DISCONNECT) {
            Bot.print("disconnected: " + Bot.plain(in.readComponent()));
        } else if (type == PacketType.Play.Server.WINDOW_ITEMS) {
            var items = Packet.read(new WrapperPlayServerWindowItems(0, 0, List.of(), ItemStack.EMPTY), body);
            // Only the player's own inventory is tracked, and items of other open containers are
            // dropped.
            if (items.getWindowId() == 0) {
                for (int slot = 0; slot < Math.min(inventory.length, items.getItems().size()); slot++) {
                    inventory[slot] = items.getItems().get(slot);
                }
                Bot.print("inventory (state " + items.getStateId() + "): " + describe());
            }
        } else if (type == PacketType.Play.Server.SET_SLOT) {
            var slot = Packet.read(new WrapperPlayServerSetSlot(0, 0, 0, ItemStack.EMPTY), body);
            if (slot.getWindowId() == 0 && slot.getSlot() >= 0 && slot.getSlot() < inventory.length) {
                inventory[slot.getSlot()] = slot.getItem();
            }
        } else if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            var spawn = Packet.read(new WrapperPlayServerSpawnEntity(0, Optional.empty(), EntityTypes.PLAYER, Vector3d.zero(),
                    0, 0, 0, 0, Optional.empty()), body);
            entities.put(spawn.getEntityId(), at(spawn.getPosition()));
            if (spawn.getEntityType() == EntityTypes.PLAYER) {
                players.put(spawn.getEntityId(), new Remote(entities.get(spawn.getEntityId())));
            }
            if (spawn.getEntityType() == EntityTypes.FISHING_BOBBER) {
                hooks.put(spawn.getEntityId(), new int[] {spawn.getData(), -1});
            }
        } else if (type == PacketType.Play.Server.ENTITY_POSITION_SYNC) {
            var sync = Packet.read(new WrapperPlayServerEntityPositionSync(0, null, false), body);
            var values = sync.getValues();
            placed(sync.getId(), values.getPosition(), values.getYaw(), values.getPitch());
        } else if (type == PacketType.Play.Server.ENTITY_TELEPORT) {
            var teleport = Packet.read(new WrapperPlayServerEntityTeleport(0, Vector3d.zero(), 0, 0, false), body);
            placed(teleport.getEntityId(), teleport.getPosition(), teleport.getYaw(), teleport.getPitch());
        } else if (type == PacketType.Play.Server.ENTITY_METADATA) {
            int id = in.readVarInt();
            int[] hook = hooks.get(id);
            if (hook == null) return;
            var metadata = Packet.read(new WrapperPlayServerEntityMetadata(0, List.of()), body);
            for (EntityData<?> data : metadata.getEntityMetadata()) {
                if (data.getIndex() == 8 && data.getValue() instanceof Integer hooked) hook[1] = hooked - 1;
            }
        } else if (type == PacketType.Play.Server.ENTITY_STATUS) {
            int id = in.readInt();
            if (in.readByte() == 31) pulled(id);
        } else if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            for (int id : Packet.read(new WrapperPlayServerDestroyEntities(), body).getEntityIds()) {
                entities.remove(id);
                hooks.remove(id);
                players.remove(id);
            }
        } else if (type == PacketType.Play.Server.ENTITY_VELOCITY) {
            var velocity = Packet.read(new WrapperPlayServerEntityVelocity(0, Vector3d.zero()), body);
            if (velocity.getEntityId() == entityId) {
                dx = velocity.getVelocity().x;
                dy = velocity.getVelocity().y;
                dz = velocity.getVelocity().z;
            }
        }
    }

    /**
     * Another entity's new place. A player within 64 blocks moves there over the next three ticks; a new rotation
     * alone restarts that count.
     */
    private void placed(int id, Vector3d position, float yaw, float pitch) {
        Remote other = players.get(id);
        double[] target = at(position);
        if (other == null) {
            entities.replace(id, target);
            return;
        }
        double ax = target[0] - other.at[0], ay = target[1] - other.at[1], az = target[2] - other.at[2];
        if (ax * ax + ay * ay + az * az > 4096.0) {
            System.arraycopy(target, 0, other.at, 0, 3);
        } else if (other.steps == 0 || !Arrays.equals(other.target, target) || other.yaw != yaw || other.pitch != pitch) {
            other.steps = 3;
            other.target = target;
            other.yaw = yaw;
            other.pitch = pitch;
            other.previous = other.at.clone();
        }
    }

    /** A server teleport: applied, then confirmed with the position reply (not a movement report). */
    private void teleport(WrapperPlayServerPlayerPositionAndLook packet) {
        RelativeFlag relative = packet.getRelativeFlags();
        x = (relative.has(RelativeFlag.X) ? x : 0) + packet.getX();
        y = (relative.has(RelativeFlag.Y) ? y : 0) + packet.getY();
        z = (relative.has(RelativeFlag.Z) ? z : 0) + packet.getZ();
        dx = (relative.has(RelativeFlag.DELTA_X) ? dx : 0) + packet.getDeltaMovement().x;
        dy = (relative.has(RelativeFlag.DELTA_Y) ? dy : 0) + packet.getDeltaMovement().y;
        dz = (relative.has(RelativeFlag.DELTA_Z) ? dz : 0) + packet.getDeltaMovement().z;
        yaw = (relative.has(RelativeFlag.YAW) ? yaw : 0f) + packet.getYaw();
        pitch = clamp((relative.has(RelativeFlag.PITCH) ? pitch : 0f) + packet.getPitch());
        bot.send(new WrapperPlayClientTeleportConfirm(packet.getTeleportId()));
        bot.send(new WrapperPlayClientPlayerFlying(true, true, false, new Location(x, y, z, yaw, pitch)));
        teleported = true;
        Bot.print("teleported to " + x + " " + y + " " + z);
    }

    /** A bobber's pull status: if it holds us, its owner pulls us by a tenth of the distance. */
    private void pulled(int id) {
        int[] hook = hooks.get(id);
        double[] at = entities.get(id);
        double[] owner = hook == null ? null : entities.get(hook[0]);
        if (hook == null || hook[1] != entityId || at == null || owner == null) return;
        dx += (owner[0] - at[0]) * 0.1;
        dy += (owner[1] - at[1]) * 0.1;
        dz += (owner[2] - at[2]) * 0.1;
        Bot.print("reeled in by entity " + hook[0] + ": velocity " + dx + " " + dy + " " + dz);
    }

    /** A typed command; false to quit. */
    private boolean command(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stand" -> walk = 0;
                case "walk" -> walk = words.length > 1 ? Integer.parseInt(words[1]) : -1;
                case "look" -> look = new float[] {Float.parseFloat(words[1]), clamp(Float.parseFloat(words[2]))};
                case "swing", "cast", "reel" -> actions.add(words[0]);
                case "slot" -> actions.add(Integer.parseInt(words[1]));
                case "chat" -> chat(line.substring(4).strip());
                case "gamemode" -> chat("/gamemode " + words[1]);
                case "cheat" -> cheat = switch (words[1]) {
                    case "rise", "move" -> words[1];
                    default -> throw new IllegalArgumentException();
                };
                case "quit" -> {
                    return false;
                }
                default -> Bot.print(HELP);
            }
        } catch (RuntimeException badArguments) {
            Bot.print(HELP);
        }
        return true;
    }

    /** A command goes out at once, between ticks; plain chat would need signing, which this bot lacks. */
    private void chat(String text) {
        if (!text.startsWith("/")) Bot.print("only commands (starting with /) can be sent");
        else if (!joined) Bot.print("not in the game yet");
        else bot.send(new Packet(PacketType.Play.Client.CHAT_COMMAND_UNSIGNED,
                packet -> packet.writeString(text.substring(1))));
    }

    /** One client tick, in the order a vanilla client sends. */
    private void tick() {
        tick++;
        if (!loaded) {
            // The loading screen closes once the join teleport is in, chunks are loading and our column has arrived.
            if (!teleported || !chunksLoading || !chunks.contains(chunk(floor(x) >> 4, floor(z) >> 4))) {
                others();
                bot.send(new Packet(PacketType.Play.Client.CLIENT_TICK_END, packet -> { }));
                return;
            }
            bot.send(new Packet(PacketType.Play.Client.PLAYER_LOADED, packet -> { }));
            loaded = true;
            loadedTick = tick;
            Bot.print("loaded");
        }
        if (look != null) {
            yaw = look[0];
            pitch = look[1];
            look = null;
        }
        // Keys and clicks count from the second tick after the loading screen closed.
        boolean ready = tick >= loadedTick + 2;
        if (ready) act();
        // W presses stay 20 ticks apart, so that a second press never starts sprinting.
        boolean press = ready && walk != 0 && (forward || tick - lastPress >= 20);
        if (press && !forward) lastPress = tick;
        if (press && walk > 0) walk--;
        if (press != forward) {
            forward = press;
            bot.send(new WrapperPlayClientPlayerInput(forward, false, false, false, false, false, false));
        }
        reminder++;
        move();
        if (cheat != null) {
            // A cheat moves the body without cause; the report below then sends it.
            if (cheat.equals("rise")) y += 0.5;
            else z += 0.3;
            Bot.print("cheating: " + cheat);
            cheat = null;
        }
        report();
        others();
        bot.send(new Packet(PacketType.Play.Client.CLIENT_TICK_END, packet -> { }));
    }

    /**
     * The other players' ticks, after our own: each takes a step toward its last place, then pushes us away if
     * its box overlaps ours (both 0.6 wide, 1.8 tall), by at most 0.05 along each axis.
     */
    private void others() {
        // Only players push here, where a vanilla client is also pushed by other pushable
        // entities.
        for (Remote other : players.values()) {
            double[] at = other.at;
            if (other.steps > 0) {
                double ratio = 1.0 / other.steps;
                for (int axis = 0; axis < 3; axis++) {
                    // A displacement since the last step moves the target along; nothing in this open world stops it.
                    other.target[axis] += at[axis] - other.previous[axis];
                    at[axis] = at[axis] + ratio * (other.target[axis] - at[axis]);
                }
                other.steps--;
                other.previous = at.clone();
            }
            float half = 0.6f / 2.0f;
            if (!(at[0] - half < x + half && at[0] + half > x - half && at[1] < y + 1.8f && at[1] + 1.8f > y
                    && at[2] - half < z + half && at[2] + half > z - half)) continue;
            double px = at[0] - x, pz = at[2] - z;
            double distance = Math.max(Math.abs(px), Math.abs(pz));
            if (distance < 0.01f) continue;
            distance = Math.sqrt(distance);
            px /= distance;
            pz /= distance;
            double power = Math.min(1.0 / distance, 1.0);
            dx -= px * power * 0.05f;
            dz -= pz * power * 0.05f;
        }
    }

    /** At most one queued action a tick: a hotbar change, a swing, or a use of the fishing rod (with its swing). */
    private void act() {
        Object action = actions.peek();
        if (action instanceof Integer slot) {
            actions.poll();
            if (slot < 0 || slot > 8 || slot == selected) return;
            selected = slot;
            bot.send(new WrapperPlayClientHeldItemChange(slot));
        } else if (action != null && tick - lastSwing >= 20) {
            if (action.equals("swing")) {
                actions.poll();
                lastSwing = tick;
                bot.send(new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND));
                return;
            }
            int rod = -1;
            for (int slot = 0; slot < 9; slot++) if (inventory[36 + slot].getType() == ItemTypes.FISHING_ROD) rod = slot;
            if (rod < 0) {
                actions.poll();
                Bot.print("no fishing rod in the hotbar");
            } else if (rod != selected) {
                // Take the rod first; the use follows in a later tick.
                selected = rod;
                bot.send(new WrapperPlayClientHeldItemChange(rod));
            } else {
                actions.poll();
                lastSwing = tick;
                int use = ++sequence;
                bot.send(new Packet(PacketType.Play.Client.USE_ITEM, packet -> {
                    packet.writeVarInt(InteractionHand.MAIN_HAND.ordinal());
                    packet.writeVarInt(use);
                    packet.writeFloat(yaw);
                    packet.writeFloat(pitch);
                }));
                bot.send(new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND));
            }
        }
    }

    /**
     * One local movement tick on this world, as the vanilla client computes it: the small-speed cut, the
     * input (forward only, never sprinting), ground or air acceleration along the yaw, the move clipped by
     * the floor, then gravity and friction (stone: 0.6).
     */
    private void move() {
        if (dx * dx + dz * dz < 9.0E-6) {
            dx = 0.0;
            dz = 0.0;
        }
        if (Math.abs(dy) < 0.003) dy = 0.0;
        float xxa = 0.0f, zza = forward ? 1.0f : 0.0f;
        if (xxa * xxa + zza * zza != 0.0f) {
            xxa *= 0.98f;
            zza *= 0.98f;
            float length = (float) Math.sqrt(xxa * xxa + zza * zza);
            if (length > 0.0f) {
                float dirX = xxa * (1.0f / length), dirZ = zza * (1.0f / length);
                float ax = Math.abs(dirX), az = Math.abs(dirZ);
                float tan = az > ax ? ax / az : az / ax;
                float modified = Math.min(length * (float) Math.sqrt(1.0f + tan * tan), 1.0f);
                xxa = dirX * modified;
                zza = dirZ * modified;
            }
        }
        int blockX = floor(x), blockZ = floor(z);
        // Ground friction is always stone's 0.6, where a vanilla client reads the block under its
        // feet.
        float friction = onGround ? 0.6f : 1.0f;
        // The base speed of 0.1 is fixed, where a vanilla client reads it from the movement speed
        // attribute, so effects and modifiers change nothing here.
        float speed = onGround ? 0.1f * (0.21600002f / (friction * friction * friction)) : 0.02f;
        double length = (double) xxa * xxa + (double) 0.0f * 0.0f + (double) zza * zza;
        if (length < 1.0E-7) {
            dx += 0.0;
            dy += 0.0;
            dz += 0.0;
        } else {
            double mx = xxa, mz = zza;
            if (length > 1.0) {
                double norm = Math.sqrt(length);
                mx = norm < 9.999999747378752E-6 ? 0.0 : xxa / norm;
                mz = norm < 9.999999747378752E-6 ? 0.0 : zza / norm;
            }
            mx *= speed;
            mz *= speed;
            float sin = sin(yaw * 0.017453292f), cos = cos(yaw * 0.017453292f);
            dx += mx * cos - mz * sin;
            dy += 0.0 * speed;
            dz += mz * cos + mx * sin;
        }
        // The move: only the floor can stop it. With a floor block in reach, each axis's move under 1e-7 is dropped.
        double mx = dx, my = dy, mz = dz;
        if (mx * mx + my * my + mz * mz != 0 && y + Math.min(my, 0.0) < FLOOR) {
            if (my != 0) my = Math.abs(my) < 1.0E-7 ? 0.0 : FLOOR - y <= 1.0E-7 ? Math.max(my, FLOOR - y) : my;
            if (Math.abs(my) < 1.0E-7) my = 0.0;
            if (Math.abs(mx) < 1.0E-7) mx = 0.0;
            if (Math.abs(mz) < 1.0E-7) mz = 0.0;
        }
        double moved = mx * mx + my * my + mz * mz;
        if (moved > 1.0E-7 || dx * dx + dy * dy + dz * dz - moved < 1.0E-7) {
            x = x + mx;
            y = y + my;
            z = z + mz;
        }
        boolean vertical = dy != my;
        onGround = vertical && dy < 0.0;
        if (vertical) dy = dy * 0.0;
        // An unloaded column holds the body at a slow fall instead of gravity.
        double movementY = chunks.contains(chunk(blockX >> 4, blockZ >> 4)) ? dy - 0.08 : y > -64 ? -0.1 : 0.0;
        float drag = friction * 0.91f;
        dx = dx * drag;
        dy = movementY * 0.98f;
        dz = dz * drag;
    }

    /** The tick's movement packet, if any: position past the threshold or after 20 ticks, rotation, or ground status. */
    private void report() {
        double ax = x - sentX, ay = y - sentY, az = z - sentZ;
        boolean moves = ax * ax + ay * ay + az * az > 4.0E-8 || reminder >= 20;
        boolean rotates = yaw - reportedYaw != 0.0 || pitch - reportedPitch != 0.0;
        if (moves || rotates || onGround != reportedGround) {
            bot.send(new WrapperPlayClientPlayerFlying(moves, rotates, onGround, new Location(x, y, z, yaw, pitch)));
        }
        if (moves) {
            sentX = x;
            sentY = y;
            sentZ = z;
            reminder = 0;
        }
        reportedYaw = yaw;
        reportedPitch = pitch;
        reportedGround = onGround;
    }

    /** Another player as the client holds it: its place, and the place and rotation it moves toward. */
    private static final class Remote {
        final double[] at;
        double[] target, previous;
        float yaw, pitch;
        int steps;

        Remote(double[] at) {
            this.at = at;
        }
    }

    private String describe() {
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < inventory.length; slot++) {
            if (!inventory[slot].isEmpty()) text.append(slot).append('=').append(inventory[slot].getType().getName())
                    .append(' ');
        }
        return text.isEmpty() ? "empty" : text.toString().strip();
    }

    private static double[] at(Vector3d position) {
        return new double[] {position.x, position.y, position.z};
    }

    private static long chunk(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static float clamp(float pitch) {
        return pitch < -90f ? -90f : Math.min(pitch, 90f);
    }

    private static float sin(double radians) {
        return SIN[(int) ((long) (radians * 10430.378350470453) & 65535L)];
    }

    private static float cos(double radians) {
        return SIN[(int) ((long) (radians * 10430.378350470453 + 16384.0) & 65535L)];
    }
}
