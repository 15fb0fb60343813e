/*
 * Turns one recorded packet, selected by its packet type, into changes to the session's model.
 * Server packets for chunks, blocks, view range, time, world border, ticking, health, entity
 * status, effects and animations become Updates.Change values gathered in one list. Client packets
 * for swinging, using, placing, picking and digging go straight to the player, interact or
 * inventory methods of the session, and add nothing to that list. Each branch decodes its record
 * through Packets.read with a new wrapper of the matching type, the profile and the session's
 * registries. After the branch, the gathered list goes to the player's update queue along with the
 * confirmations sent.
 */
package ac.epsilon.session;

import ac.epsilon.entity.Entities;
import ac.epsilon.inventory.Inventory;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.Updates;
import ac.epsilon.world.Blocks;
import ac.epsilon.world.Border;
import ac.epsilon.world.Clocks;
import ac.epsilon.world.World;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromBlock;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAcknowledgeBlockChanges;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDifficulty;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerInitializeWorldBorder;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRemoveEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTickingState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTickingStep;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTimeUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateHealth;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateSimulationDistance;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateViewDistance;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateViewPosition;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWorldBorderCenter;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWorldBorderSize;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayWorldBorderLerpSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only dispatcher with a single entry point; it keeps no state, and everything it reads or
 * changes lives on the Session passed in.
 */
final class WorldPackets {
    /**
     * Animation action value compared with the last payload byte; when the animation is not a hand
     * swing and the byte equals 2, the player gets LookWritten and Sleeping(false).
     */
    private static final int WAKE_UP = 2;

    /**
     * Private so the class cannot be instantiated; only consume is meant to be called.
     */
    private WorldPackets() {
    }

    /**
     * Handles one record of the given type; a type matched by no branch leaves the list empty, yet
     * the final queue call still runs. Some branches also change session state directly, such as
     * the view distance or the tick cadence, before anything is queued.
     */
    static void consume(Session session, PacketTypeCommon type, Tape.Record record) {
        var profile = session.profile();
        // Stays empty for every client packet, for filtered entity statuses and for unhandled
        // types, so the queue may receive an empty list.
        var changes = new ArrayList<Updates.Change>();
        if (type == PacketType.Play.Server.CHUNK_DATA) {
            // Chunk data is parsed from the raw payload by World.readChunk rather than
            // Packets.read, since it needs the session's chunk height and the player's world rules
            // as well.
            changes.add(new Updates.WorldUpdate(World.readChunk(
                    record.payload(),
                    profile,
                    session.chunkHeight(),
                    session.player().worldRules()
            )));
        } else if (type == PacketType.Play.Server.CHUNK_BIOMES) {
            // Parsed from the raw payload with the profile's server packet settings; each returned
            // biome entry becomes its own WorldUpdate, kept in the order returned.
            for (var biome : World.readBiomes(record.payload(), profile.serverPackets())) {
                changes.add(new Updates.WorldUpdate(biome));
            }
        } else if (type == PacketType.Play.Server.SERVER_DIFFICULTY) {
            var packet = Packets.read(
                    new WrapperPlayServerDifficulty(Difficulty.NORMAL, false),
                    profile,
                    record,
                    session.registries()
            );
            // Lower-cases the enum name with Locale.ROOT so the text does not depend on the
            // machine's default locale; for example NORMAL becomes "normal".
            changes.add(new Updates.WorldUpdate(new World.Difficulty(packet.getDifficulty().name().toLowerCase(Locale.ROOT))));
        } else if (type == PacketType.Play.Server.UNLOAD_CHUNK) {
            var packet = Packets.read(new WrapperPlayServerUnloadChunk(0, 0), profile, record, session.registries());
            changes.add(new Updates.WorldUpdate(new World.Unload(packet.getChunkX(), packet.getChunkZ())));
        } else if (type == PacketType.Play.Server.BLOCK_CHANGE) {
            // A single block change; its block id is passed through Blocks.of(profile).client
            // before storage, so the world model holds the converted id, not the raw one.
            var packet = Packets.read(new WrapperPlayServerBlockChange(new Vector3i(0, 0, 0), 0), profile, record, session.registries());
            var position = packet.getBlockPosition();
            changes.add(new Updates.WorldUpdate(new World.Block(
                    position.x,
                    position.y,
                    position.z,
                    Blocks.of(profile).client(packet.getBlockId())
            )));
        } else if (type == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
            var packet = Packets.read(
                    new WrapperPlayServerMultiBlockChange(new Vector3i(0, 0, 0), null, new WrapperPlayServerMultiBlockChange.EncodedBlock[0]),
                    profile,
                    record,
                    session.registries()
            );
            // One World.Block per encoded entry, in packet order, each id converted the same way
            // as a single block change; an empty block array adds nothing.
            for (var block : packet.getBlocks()) {
                changes.add(new Updates.WorldUpdate(new World.Block(
                        block.getX(),
                        block.getY(),
                        block.getZ(),
                        Blocks.of(profile).client(block.getBlockId())
                )));
            }
        } else if (type == PacketType.Play.Server.UPDATE_VIEW_POSITION) {
            var packet = Packets.read(new WrapperPlayServerUpdateViewPosition(0, 0), profile, record, session.registries());
            changes.add(new Updates.WorldUpdate(new World.Center(packet.getChunkX(), packet.getChunkZ())));
        } else if (type == PacketType.Play.Server.UPDATE_VIEW_DISTANCE) {
            var packet = Packets.read(new WrapperPlayServerUpdateViewDistance(0), profile, record, session.registries());
            // The view distance is stored on the session right away, while the World.Distance
            // change only takes effect when the queue applies it.
            session.viewDistance(packet.getViewDistance());
            changes.add(new Updates.WorldUpdate(new World.Distance(packet.getViewDistance())));
        } else if (type == PacketType.Play.Server.UPDATE_SIMULATION_DISTANCE) {
            var packet = Packets.read(new WrapperPlayServerUpdateSimulationDistance(0), profile, record, session.registries());
            changes.add(new Updates.WorldUpdate(new World.SimulationDistance(packet.getSimulationDistance())));
        } else if (type == PacketType.Play.Server.ACKNOWLEDGE_BLOCK_CHANGES) {
            var packet = Packets.read(new WrapperPlayServerAcknowledgeBlockChanges(0), profile, record, session.registries());
            // Passes the acknowledged sequence number on so the world model can match it with
            // earlier client block actions carrying the same sequence.
            changes.add(new Updates.WorldUpdate(new World.Acknowledge(packet.getSequence())));
        } else if (type == PacketType.Play.Server.BLOCK_ENTITY_DATA) {
            // Block entity data is parsed straight from the payload, like chunks and biomes,
            // instead of through a wrapper.
            changes.add(new Updates.WorldUpdate(World.readBlockEntity(record.payload(), profile.serverPackets())));
        } else if (type == PacketType.Play.Server.TIME_UPDATE) {
            var packet = Packets.read(new WrapperPlayServerTimeUpdate(0L, Map.of()), profile, record, session.registries());
            // Clocks are keyed by their name as a string; if two clocks share a name, HashMap.put
            // keeps the later one.
            var clocks = new HashMap<String, Clocks.Value>();
            packet.getClockUpdates().forEach((clock, value) -> clocks.put(clock.getName().toString(), new Clocks.Value(
                    value.getTotalTicks(),
                    value.getPartialTick(),
                    value.getRate()
            )));
            // World age and the clock map travel together in one World.Time change, so both arrive
            // on the same queue step.
            changes.add(new Updates.WorldUpdate(new World.Time(packet.getWorldAge(), clocks)));
        } else if (type == PacketType.Play.Server.INITIALIZE_WORLD_BORDER) {
            var packet = Packets.read(
                    new WrapperPlayServerInitializeWorldBorder(0.0D, 0.0D, 0.0D, 0.0D, 0L, 0, 0, 0),
                    profile,
                    record,
                    session.registries()
            );
            // The full border state in one change: centre x and z, old and new diameter, speed and
            // portal teleport boundary.
            changes.add(new Updates.WorldUpdate(new World.BorderUpdate(new Border.Initialize(
                    packet.getX(),
                    packet.getZ(),
                    packet.getOldDiameter(),
                    packet.getNewDiameter(),
                    packet.getSpeed(),
                    packet.getPortalTeleportBoundary()
            ))));
        } else if (type == PacketType.Play.Server.WORLD_BORDER_CENTER) {
            var packet = Packets.read(new WrapperPlayServerWorldBorderCenter(0.0D, 0.0D), profile, record, session.registries());
            changes.add(new Updates.WorldUpdate(new World.BorderUpdate(new Border.Center(packet.getX(), packet.getZ()))));
        } else if (type == PacketType.Play.Server.WORLD_BORDER_SIZE) {
            var packet = Packets.read(new WrapperPlayServerWorldBorderSize(0.0D), profile, record, session.registries());
            changes.add(new Updates.WorldUpdate(new World.BorderUpdate(new Border.Size(packet.getDiameter()))));
        } else if (type == PacketType.Play.Server.WORLD_BORDER_LERP_SIZE) {
            var packet = Packets.read(new WrapperPlayWorldBorderLerpSize(0.0D, 0.0D, 0L), profile, record, session.registries());
            changes.add(new Updates.WorldUpdate(new World.BorderUpdate(new Border.Lerp(
                    packet.getOldDiameter(),
                    packet.getNewDiameter(),
                    packet.getSpeed()
            ))));
        } else if (type == PacketType.Play.Server.TICKING_STATE) {
            var packet = Packets.read(new WrapperPlayServerTickingState(20.0F, false), profile, record, session.registries());
            // The cadence is told at once, tagged with the number of pings sent so far, so later
            // confirmations can be set against the moment this state arrived; the World.Ticking
            // change is still queued as well.
            session.cadence().tickingState(packet.getTickRate(), packet.isFrozen(), session.confirm().pingsSent());
            changes.add(new Updates.WorldUpdate(new World.Ticking(packet.getTickRate(), packet.isFrozen())));
        } else if (type == PacketType.Play.Server.TICKING_STEP) {
            var packet = Packets.read(new WrapperPlayServerTickingStep(0), profile, record, session.registries());
            // Same pattern as the ticking state: the step count goes to the cadence now with the
            // current ping count, and a World.Steps change is queued too.
            session.cadence().tickingStep(packet.getTickSteps(), session.confirm().pingsSent());
            changes.add(new Updates.WorldUpdate(new World.Steps(packet.getTickSteps())));
        } else if (type == PacketType.Play.Server.UPDATE_HEALTH) {
            var packet = Packets.read(new WrapperPlayServerUpdateHealth(0.0F, 0, 0.0F), profile, record, session.registries());
            // Health, food and saturation are queued as an interaction change, not a world change.
            changes.add(new Updates.InteractionUpdate(new Interaction.Health(
                    packet.getHealth(),
                    packet.getFood(),
                    packet.getFoodSaturation()
            )));
        } else if (type == PacketType.Play.Server.ENTITY_STATUS) {
            // Example: status 26 gives Permission(2) plus an entity event for 26; status 30 gives
            // only the event; statuses 21, 35 and 63 add nothing at all.
            var packet = Packets.read(new WrapperPlayServerEntityStatus(0, 0), profile, record, session.registries());
            // Statuses 24..28 carry the permission level (0..4)
            var directChanges = packet.getStatus() >= 24 && packet.getStatus() <= 28
                    ? List.<Updates.Change>of(new Updates.InteractionUpdate(new Interaction.Permission(packet.getStatus() - 24)))
                    : List.<Updates.Change>of();
            if (packet.getStatus() != 21 && packet.getStatus() != 35 && packet.getStatus() != 63) {
                // Pairs the direct changes, empty unless the status carried a permission level,
                // with an Entities.Event holding the status narrowed to a byte.
                changes.add(new Updates.EntityPacket(
                        packet.getEntityId(),
                        directChanges,
                        List.of(new Updates.EntityUpdate(new Entities.Event(packet.getEntityId(), (byte) packet.getStatus())))
                ));
            }
        } else if (type == PacketType.Play.Server.ENTITY_EFFECT) {
            var packet = Packets.read(
                    new WrapperPlayServerEntityEffect(0, PotionTypes.SPEED, 0, 0, (byte) 0),
                    profile,
                    record,
                    session.registries()
            );
            // Built once and reused for both the interaction change and the entity change, so both
            // records hold the same type name, duration, amplifier and flags.
            var effect = new Interaction.Effect(
                    packet.getPotionType().getName().toString(),
                    packet.getEffectDurationTicks(),
                    packet.getEffectAmplifier(),
                    packet.isAmbient(),
                    packet.isVisible(),
                    packet.isShowIcon()
            );
            // The flags are read from the raw payload rather than the wrapper; an empty payload
            // would make the index below negative and throw ArrayIndexOutOfBoundsException.
            var payload = record.payload();
            // The blend flag is bit 0x08 of the trailing flags byte
            var blend = (payload[payload.length - 1] & 0x08) != 0;
            changes.add(new Updates.EntityPacket(
                    packet.getEntityId(),
                    List.of(new Updates.InteractionUpdate(effect)),
                    List.of(new Updates.EntityUpdate(new Entities.Effect(
                            packet.getEntityId(),
                            effect.type(),
                            effect.duration(),
                            effect.amplifier(),
                            effect.ambient(),
                            effect.visible(),
                            effect.icon(),
                            blend
                    )))
            ));
        } else if (type == PacketType.Play.Server.REMOVE_ENTITY_EFFECT) {
            var packet = Packets.read(
                    new WrapperPlayServerRemoveEntityEffect(0, PotionTypes.SPEED),
                    profile,
                    record,
                    session.registries()
            );
            // The effect type's name string is computed once and shared by the interaction removal
            // and the entity removal.
            var effectType = packet.getPotionType().getName().toString();
            changes.add(new Updates.EntityPacket(
                    packet.getEntityId(),
                    List.of(new Updates.InteractionUpdate(new Interaction.RemoveEffect(effectType))),
                    List.of(new Updates.EntityUpdate(new Entities.RemoveEffect(packet.getEntityId(), effectType)))
            ));
        } else if (type == PacketType.Play.Server.ENTITY_ANIMATION) {
            var packet = Packets.read(
                    new WrapperPlayServerEntityAnimation(0, WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM),
                    profile,
                    record,
                    session.registries()
            );
            // Only the two swing types map to a hand; every other animation type gives null and
            // falls through to the wake-up check.
            var hand = switch (packet.getType()) {
                case SWING_MAIN_ARM -> InteractionHand.MAIN_HAND;
                case SWING_OFF_HAND -> InteractionHand.OFF_HAND;
                default -> null;
            };
            var payload = record.payload();
            // Masking with 0xff turns the signed trailing byte into 0..255, so a byte of -1 reads
            // as 255 and compares correctly with WAKE_UP.
            var action = payload[payload.length - 1] & 0xff;
            var directChanges = List.<Updates.Change>of();
            // Swings take precedence: a swing always produces a SwingReply tagged with the
            // confirmations sent, and never reaches the wake-up branch.
            if (hand != null) {
                directChanges = List.of(new Updates.InteractionUpdate(new Interaction.SwingReply(hand, session.confirm().sent())));
            } else if (action == WAKE_UP) {
                // LookWritten is listed before Sleeping(false), so that is the order in which the
                // two changes are queued.
                directChanges = List.of(new Updates.LookWritten(), new Updates.Sleeping(false));
            }
            // Every animation, whichever branch ran, adds an Entities.Animation with the raw
            // action value for the entity.
            changes.add(new Updates.EntityPacket(
                    packet.getEntityId(),
                    directChanges,
                    List.of(new Updates.EntityUpdate(new Entities.Animation(packet.getEntityId(), action)))
            ));
        } else if (type == PacketType.Play.Client.ANIMATION) {
            var packet = Packets.read(
                    new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND),
                    profile,
                    record,
                    session.registries()
            );
            // A client swing goes straight to the player with the confirmations received so far
            // and the protocol's pastKeybinds flag; nothing is added to the list.
            session.player().swung(packet.getHand(), session.confirm().received(), session.protocol().pastKeybinds());
        } else if (type == PacketType.Play.Client.USE_ITEM) {
            var packet = Packets.read(
                    new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND),
                    profile,
                    record,
                    session.registries()
            );
            // Using an item in the air passes hand, sequence, yaw and pitch to session.interact
            // and adds nothing to the list.
            session.interact(new Interaction.Use(
                    packet.getHand(),
                    packet.getSequence(),
                    packet.getYaw(),
                    packet.getPitch()
            ));
        } else if (type == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            var packet = Packets.read(
                    new WrapperPlayClientPlayerBlockPlacement(
                            InteractionHand.MAIN_HAND,
                            new Vector3i(0, 0, 0),
                            BlockFace.DOWN,
                            new Vector3f(0.0F, 0.0F, 0.0F),
                            null,
                            false,
                            false,
                            0
                    ),
                    profile,
                    record,
                    session.registries()
            );
            var position = packet.getBlockPosition();
            var cursor = packet.getCursorPosition();
            // If the inside-block or border-hit value is empty, orElseThrow throws, so neither
            // this interaction nor the final queue call happens for the record.
            session.interact(new Interaction.UseOn(
                    packet.getHand(),
                    packet.getSequence(),
                    position.x,
                    position.y,
                    position.z,
                    packet.getFaceId(),
                    cursor.x,
                    cursor.y,
                    cursor.z,
                    packet.getInsideBlock().orElseThrow(),
                    packet.getWorldBorderHit().orElseThrow()
            ));
        } else if (type == PacketType.Play.Client.PICK_ITEM_FROM_BLOCK) {
            // Only the block position is forwarded; the wrapper's boolean field is not passed on
            // to the interaction.
            var packet = Packets.read(new WrapperPlayClientPickItemFromBlock(Vector3i.zero(), false), profile, record, session.registries());
            var position = packet.getBlockPos();
            session.interact(new Interaction.PickBlock(position.x, position.y, position.z));
        } else if (type == PacketType.Play.Client.PLAYER_DIGGING) {
            var packet = Packets.read(
                    new WrapperPlayClientPlayerDigging(
                            DiggingAction.START_DIGGING,
                            new Vector3i(0, 0, 0),
                            BlockFace.DOWN,
                            0
                    ),
                    profile,
                    record,
                    session.registries()
            );
            // Actions not listed here reach the empty default and are ignored.
            switch (packet.getAction()) {
                case START_DIGGING, FINISHED_DIGGING, CANCELLED_DIGGING -> {
                    // The outer case already limits the action to these three values; the
                    // AssertionError only fires if the outer and inner lists fall out of step.
                    var action = switch (packet.getAction()) {
                        case START_DIGGING -> Interaction.Digging.START;
                        case FINISHED_DIGGING -> Interaction.Digging.STOP;
                        case CANCELLED_DIGGING -> Interaction.Digging.ABORT;
                        default -> throw new AssertionError(packet.getAction());
                    };
                    var position = packet.getBlockPosition();
                    // The sequence number goes second, right after the action, ahead of the block
                    // coordinates and face id.
                    session.interact(new Interaction.Dig(
                            action,
                            packet.getSequence(),
                            position.x,
                            position.y,
                            position.z,
                            packet.getBlockFaceId()
                    ));
                }
                // Releasing a used item carries no position or sequence; only the event itself is
                // passed to session.interact.
                case RELEASE_USE_ITEM -> session.interact(new Interaction.Release());
                case STAB -> {
                    var position = packet.getBlockPosition();
                    // Unlike Dig, Stab takes the sequence last, after the position and the face
                    // id.
                    session.interact(new Interaction.Stab(
                            position.x,
                            position.y,
                            position.z,
                            packet.getBlockFaceId(),
                            packet.getSequence()
                    ));
                }
                // One Drop type covers both actions; the flag is true only for DROP_ITEM_STACK, so
                // DROP_ITEM gives false.
                case DROP_ITEM, DROP_ITEM_STACK -> session.inventory(new Inventory.Drop(
                        packet.getAction() == DiggingAction.DROP_ITEM_STACK
                ));
                // The offhand swap goes to the inventory, not to session.interact, like the drop
                // actions above.
                case SWAP_ITEM_WITH_OFFHAND -> session.inventory(new Inventory.SwapOffhand());
                default -> {
                }
            }
        }

        // Runs after every branch, even when the list is empty, and tags the batch with the number
        // of confirmations sent at this point.
        session.player().updates.packet(changes, session.confirm().sent());
    }
}
