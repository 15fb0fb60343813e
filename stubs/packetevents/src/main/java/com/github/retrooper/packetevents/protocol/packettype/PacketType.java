/* Stands in for PacketEvents (not its code): the packet types and their id tables for 26.1 and 26.2. */
package com.github.retrooper.packetevents.protocol.packettype;

import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import java.util.Arrays;
import java.util.List;

/**
 * Packet types by phase and direction. Each enum's id table lists its names in id order, "-" for an id
 * this stand-in does not model; the order follows the real protocol as far as known. V_26_2 keeps the
 * ids of V_26_1. Unknown ids resolve to null.
 */
public final class PacketType {

    private PacketType() {
    }

    public static PacketTypeCommon getById(PacketSide side, ConnectionState state, ClientVersion version, int id) {
        boolean client = side == PacketSide.CLIENT;
        return switch (state) {
            case LOGIN -> client ? Login.Client.getById(version, id) : Login.Server.getById(version, id);
            case CONFIGURATION -> client ? Configuration.Client.getById(version, id) : Configuration.Server.getById(version, id);
            case PLAY -> client ? Play.Client.getById(version, id) : Play.Server.getById(version, id);
            // Handshaking and status ids give null in this stub, unlike PacketEvents, whose lookup
            // also resolves the packet types of those two phases.
            default -> null;
        };
    }

    /**
     * The type of the same name and direction in another phase (TAGS and UPDATE_TAGS count as one), so
     * that e.g. a play keep-alive wrapper can be sent during configuration; the type itself when none.
     */
    public static PacketTypeCommon inState(PacketTypeCommon type, ConnectionState state) {
        boolean client = type instanceof Login.Client || type instanceof Configuration.Client || type instanceof Play.Client;
        PacketTypeCommon[] all = switch (state) {
            case LOGIN -> client ? Login.Client.values() : Login.Server.values();
            case CONFIGURATION -> client ? Configuration.Client.values() : Configuration.Server.values();
            case PLAY -> client ? Play.Client.values() : Play.Server.values();
            default -> new PacketTypeCommon[0];
        };
        String name = type.getName().equals("UPDATE_TAGS") ? "TAGS" : type.getName();
        for (PacketTypeCommon candidate : all) {
            String other = candidate.getName().equals("UPDATE_TAGS") ? "TAGS" : candidate.getName();
            if (other.equals(name)) return candidate;
        }
        return type;
    }

    /** One enum's id table. */
    static final class Ids<E extends Enum<E> & PacketTypeCommon> {
        private final E[] byId;
        private final int[] idOf;

        Ids(Class<E> type, String order) {
            List<String> names = Arrays.asList(order.trim().split("\\s+"));
            E[] constants = type.getEnumConstants();
            byId = Arrays.copyOf(constants, names.size());
            idOf = new int[constants.length];
            Arrays.fill(idOf, -1);
            for (int id = 0; id < names.size(); id++) {
                byId[id] = names.get(id).equals("-") ? null : Enum.valueOf(type, names.get(id));
                if (byId[id] != null) idOf[byId[id].ordinal()] = id;
            }
        }

        E get(int id) {
            return id >= 0 && id < byId.length ? byId[id] : null;
        }

        int id(E type) {
            return idOf[type.ordinal()];
        }
    }

    /** Login phase packets. */
    public static final class Login {
        private Login() {
        }

        /** Serverbound. */
        public enum Client implements PacketTypeCommon {
            LOGIN_START, ENCRYPTION_RESPONSE, LOGIN_PLUGIN_RESPONSE, LOGIN_SUCCESS_ACK, COOKIE_RESPONSE;

            private static final Ids<Client> IDS = new Ids<>(Client.class,
                "LOGIN_START ENCRYPTION_RESPONSE LOGIN_PLUGIN_RESPONSE LOGIN_SUCCESS_ACK COOKIE_RESPONSE");

            @Override
            public int getId(ClientVersion version) {
                // The client version is ignored, so every version gets the same id from one table
                // in this stub, whereas PacketEvents maps each packet type's id per client
                // version. The same holds for every getId in the enums below.
                return IDS.id(this);
            }

            /**
             * The version argument is ignored here too, unlike PacketEvents, where the same id can
             * name a different packet type in another client version. The same holds for every
             * getById below.
             */
            public static PacketTypeCommon getById(ClientVersion version, int id) {
                return IDS.get(id);
            }
        }

        /** Clientbound. */
        public enum Server implements PacketTypeCommon {
            DISCONNECT, ENCRYPTION_REQUEST, LOGIN_SUCCESS, SET_COMPRESSION, LOGIN_PLUGIN_REQUEST, COOKIE_REQUEST;

            private static final Ids<Server> IDS = new Ids<>(Server.class,
                "DISCONNECT ENCRYPTION_REQUEST LOGIN_SUCCESS SET_COMPRESSION LOGIN_PLUGIN_REQUEST COOKIE_REQUEST");

            @Override
            public int getId(ClientVersion version) {
                return IDS.id(this);
            }

            public static PacketTypeCommon getById(ClientVersion version, int id) {
                return IDS.get(id);
            }
        }
    }

    /** Configuration phase packets. */
    public static final class Configuration {
        private Configuration() {
        }

        /** Serverbound. */
        public enum Client implements PacketTypeCommon {
            ACCEPT_CODE_OF_CONDUCT, CLIENT_SETTINGS, CONFIGURATION_END_ACK, COOKIE_RESPONSE, CUSTOM_CLICK_ACTION,
            KEEP_ALIVE, PLUGIN_MESSAGE, PONG, RESOURCE_PACK_STATUS, SELECT_KNOWN_PACKS;

            private static final Ids<Client> IDS = new Ids<>(Client.class, """
                CLIENT_SETTINGS COOKIE_RESPONSE PLUGIN_MESSAGE CONFIGURATION_END_ACK KEEP_ALIVE PONG
                RESOURCE_PACK_STATUS SELECT_KNOWN_PACKS CUSTOM_CLICK_ACTION ACCEPT_CODE_OF_CONDUCT""");

            @Override
            public int getId(ClientVersion version) {
                return IDS.id(this);
            }

            public static PacketTypeCommon getById(ClientVersion version, int id) {
                return IDS.get(id);
            }
        }

        /** Clientbound. */
        public enum Server implements PacketTypeCommon {
            CODE_OF_CONDUCT, CONFIGURATION_END, COOKIE_REQUEST, DISCONNECT, KEEP_ALIVE, PING, PLUGIN_MESSAGE,
            REGISTRY_DATA, RESOURCE_PACK_SEND, SELECT_KNOWN_PACKS, STORE_COOKIE, UPDATE_ENABLED_FEATURES, UPDATE_TAGS;

            private static final Ids<Server> IDS = new Ids<>(Server.class, """
                COOKIE_REQUEST PLUGIN_MESSAGE DISCONNECT CONFIGURATION_END KEEP_ALIVE PING - REGISTRY_DATA -
                RESOURCE_PACK_SEND STORE_COOKIE - UPDATE_ENABLED_FEATURES UPDATE_TAGS SELECT_KNOWN_PACKS - - - -
                CODE_OF_CONDUCT""");

            @Override
            public int getId(ClientVersion version) {
                return IDS.id(this);
            }

            public static PacketTypeCommon getById(ClientVersion version, int id) {
                return IDS.get(id);
            }
        }
    }

    /** Play phase packets. */
    public static final class Play {
        private Play() {
        }

        /** Serverbound. */
        public enum Client implements PacketTypeCommon {
            ADVANCEMENT_TAB, ANIMATION, ATTACK, CHANGE_GAME_MODE, CHAT_ACK, CHAT_COMMAND, CHAT_COMMAND_UNSIGNED,
            CHAT_MESSAGE, CHAT_SESSION_UPDATE, CHUNK_BATCH_ACK, CLICK_WINDOW, CLICK_WINDOW_BUTTON, CLIENT_SETTINGS,
            CLIENT_STATUS, CLIENT_TICK_END, CLOSE_WINDOW, CONFIGURATION_ACK, COOKIE_RESPONSE, CRAFT_RECIPE_REQUEST,
            CREATIVE_INVENTORY_ACTION, CUSTOM_CLICK_ACTION, DEBUG_PING, DEBUG_SUBSCRIPTION_REQUEST, EDIT_BOOK,
            ENTITY_ACTION, GENERATE_STRUCTURE, HELD_ITEM_CHANGE, INTERACT_ENTITY, KEEP_ALIVE, NAME_ITEM,
            PICK_ITEM_FROM_BLOCK, PICK_ITEM_FROM_ENTITY, PLAYER_ABILITIES, PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING,
            PLAYER_FLYING, PLAYER_INPUT, PLAYER_LOADED, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION,
            PLAYER_ROTATION, PLUGIN_MESSAGE, PONG, QUERY_BLOCK_NBT, QUERY_ENTITY_NBT, RESOURCE_PACK_STATUS,
            SELECT_BUNDLE_ITEM, SELECT_TRADE, SET_BEACON_EFFECT, SET_DISPLAYED_RECIPE, SET_GAME_RULE,
            SET_RECIPE_BOOK_STATE, SET_TEST_BLOCK, SLOT_STATE_CHANGE, SPECTATE, SPECTATE_ENTITY, STEER_BOAT,
            TAB_COMPLETE, TELEPORT_CONFIRM, TEST_INSTANCE_BLOCK_ACTION, UPDATE_COMMAND_BLOCK,
            UPDATE_COMMAND_BLOCK_MINECART, UPDATE_JIGSAW_BLOCK, UPDATE_SIGN, UPDATE_STRUCTURE_BLOCK, USE_ITEM,
            VEHICLE_MOVE;

            private static final Ids<Client> IDS = new Ids<>(Client.class, """
                TELEPORT_CONFIRM QUERY_BLOCK_NBT SELECT_BUNDLE_ITEM - CHANGE_GAME_MODE CHAT_ACK CHAT_COMMAND_UNSIGNED
                CHAT_COMMAND CHAT_MESSAGE CHAT_SESSION_UPDATE CHUNK_BATCH_ACK CLIENT_STATUS CLIENT_TICK_END
                CLIENT_SETTINGS TAB_COMPLETE CONFIGURATION_ACK CLICK_WINDOW_BUTTON CLICK_WINDOW CLOSE_WINDOW
                SLOT_STATE_CHANGE COOKIE_RESPONSE PLUGIN_MESSAGE DEBUG_SUBSCRIPTION_REQUEST EDIT_BOOK QUERY_ENTITY_NBT
                INTERACT_ENTITY GENERATE_STRUCTURE KEEP_ALIVE - PLAYER_POSITION PLAYER_POSITION_AND_ROTATION
                PLAYER_ROTATION PLAYER_FLYING VEHICLE_MOVE STEER_BOAT PICK_ITEM_FROM_BLOCK PICK_ITEM_FROM_ENTITY
                DEBUG_PING CRAFT_RECIPE_REQUEST PLAYER_ABILITIES PLAYER_DIGGING ENTITY_ACTION PLAYER_INPUT
                PLAYER_LOADED PONG SET_RECIPE_BOOK_STATE SET_DISPLAYED_RECIPE NAME_ITEM RESOURCE_PACK_STATUS
                ADVANCEMENT_TAB SELECT_TRADE SET_BEACON_EFFECT HELD_ITEM_CHANGE UPDATE_COMMAND_BLOCK
                UPDATE_COMMAND_BLOCK_MINECART CREATIVE_INVENTORY_ACTION UPDATE_JIGSAW_BLOCK UPDATE_STRUCTURE_BLOCK
                SET_TEST_BLOCK UPDATE_SIGN ANIMATION SPECTATE SPECTATE_ENTITY TEST_INSTANCE_BLOCK_ACTION
                PLAYER_BLOCK_PLACEMENT USE_ITEM CUSTOM_CLICK_ACTION SET_GAME_RULE ATTACK""");

            @Override
            public int getId(ClientVersion version) {
                return IDS.id(this);
            }

            public static PacketTypeCommon getById(ClientVersion version, int id) {
                return IDS.get(id);
            }
        }

        /** Clientbound. */
        public enum Server implements PacketTypeCommon {
            ACKNOWLEDGE_BLOCK_CHANGES, ATTACH_ENTITY, BLOCK_CHANGE, BLOCK_ENTITY_DATA, BUNDLE, CAMERA,
            CHANGE_GAME_STATE, CHAT_MESSAGE, CHUNK_BATCH_END, CHUNK_BATCH_START, CHUNK_BIOMES, CHUNK_DATA,
            CLEAR_DIALOG, CLOSE_WINDOW, CONFIGURATION_START, COOKIE_REQUEST, DEATH_COMBAT_EVENT, DECLARE_RECIPES,
            DESTROY_ENTITIES, DISCONNECT, ENTITY_ANIMATION, ENTITY_EFFECT, ENTITY_EQUIPMENT, ENTITY_HEAD_LOOK,
            ENTITY_METADATA, ENTITY_POSITION_SYNC, ENTITY_RELATIVE_MOVE, ENTITY_RELATIVE_MOVE_AND_ROTATION,
            ENTITY_ROTATION, ENTITY_STATUS, ENTITY_TELEPORT, ENTITY_VELOCITY, EXPLOSION, FACE_PLAYER,
            GAME_RULE_VALUES, HELD_ITEM_CHANGE, INITIALIZE_WORLD_BORDER, JOIN_GAME, KEEP_ALIVE, MERCHANT_OFFERS,
            MULTI_BLOCK_CHANGE, OPEN_BOOK, OPEN_HORSE_WINDOW, OPEN_SIGN_EDITOR, OPEN_WINDOW, PING,
            PLAYER_ABILITIES, PLAYER_INFO_REMOVE, PLAYER_INFO_UPDATE, PLAYER_POSITION_AND_LOOK, PLAYER_ROTATION,
            PLUGIN_MESSAGE, PROJECTILE_POWER, RECIPE_BOOK_ADD, RECIPE_BOOK_REMOVE, RECIPE_BOOK_SETTINGS,
            REMOVE_ENTITY_EFFECT, RESOURCE_PACK_SEND, RESPAWN, SERVER_DIFFICULTY, SET_COOLDOWN, SET_CURSOR_ITEM,
            SET_EXPERIENCE, SET_PASSENGERS, SET_PLAYER_INVENTORY, SET_SLOT, SHOW_DIALOG, SPAWN_ENTITY,
            STORE_COOKIE, SYSTEM_CHAT_MESSAGE, TAB_COMPLETE, TAGS, TEAMS, TICKING_STATE, TICKING_STEP,
            TIME_UPDATE, TRANSFER, UNLOAD_CHUNK, UPDATE_ADVANCEMENTS, UPDATE_ATTRIBUTES, UPDATE_HEALTH,
            UPDATE_SIMULATION_DISTANCE, UPDATE_VIEW_DISTANCE, UPDATE_VIEW_POSITION, VEHICLE_MOVE, WINDOW_ITEMS,
            WINDOW_PROPERTY, WORLD_BORDER_CENTER, WORLD_BORDER_LERP_SIZE, WORLD_BORDER_SIZE;

            private static final Ids<Server> IDS = new Ids<>(Server.class, """
                BUNDLE SPAWN_ENTITY ENTITY_ANIMATION - ACKNOWLEDGE_BLOCK_CHANGES - BLOCK_ENTITY_DATA - BLOCK_CHANGE -
                SERVER_DIFFICULTY CHUNK_BATCH_END CHUNK_BATCH_START CHUNK_BIOMES - TAB_COMPLETE - CLOSE_WINDOW
                WINDOW_ITEMS WINDOW_PROPERTY SET_SLOT COOKIE_REQUEST SET_COOLDOWN - PLUGIN_MESSAGE - - - - - - -
                DISCONNECT - ENTITY_STATUS ENTITY_TELEPORT EXPLOSION UNLOAD_CHUNK CHANGE_GAME_STATE GAME_RULE_VALUES
                - OPEN_HORSE_WINDOW - INITIALIZE_WORLD_BORDER KEEP_ALIVE CHUNK_DATA - - - JOIN_GAME - MERCHANT_OFFERS
                ENTITY_RELATIVE_MOVE ENTITY_RELATIVE_MOVE_AND_ROTATION - ENTITY_ROTATION VEHICLE_MOVE OPEN_BOOK
                OPEN_WINDOW OPEN_SIGN_EDITOR PING - - PLAYER_ABILITIES CHAT_MESSAGE - - DEATH_COMBAT_EVENT
                PLAYER_INFO_REMOVE PLAYER_INFO_UPDATE FACE_PLAYER PLAYER_POSITION_AND_LOOK PLAYER_ROTATION
                RECIPE_BOOK_ADD RECIPE_BOOK_REMOVE RECIPE_BOOK_SETTINGS DESTROY_ENTITIES REMOVE_ENTITY_EFFECT - -
                RESOURCE_PACK_SEND RESPAWN ENTITY_HEAD_LOOK MULTI_BLOCK_CHANGE - - - WORLD_BORDER_CENTER
                WORLD_BORDER_LERP_SIZE WORLD_BORDER_SIZE - - CAMERA UPDATE_VIEW_POSITION UPDATE_VIEW_DISTANCE
                SET_CURSOR_ITEM - - ENTITY_METADATA ATTACH_ENTITY ENTITY_VELOCITY ENTITY_EQUIPMENT SET_EXPERIENCE
                UPDATE_HEALTH HELD_ITEM_CHANGE - SET_PASSENGERS SET_PLAYER_INVENTORY TEAMS - UPDATE_SIMULATION_DISTANCE
                - TIME_UPDATE - - - - CONFIGURATION_START - STORE_COOKIE SYSTEM_CHAT_MESSAGE - - -
                ENTITY_POSITION_SYNC - TICKING_STATE TICKING_STEP TRANSFER UPDATE_ADVANCEMENTS UPDATE_ATTRIBUTES
                ENTITY_EFFECT DECLARE_RECIPES TAGS PROJECTILE_POWER - - - CLEAR_DIALOG SHOW_DIALOG""");

            @Override
            public int getId(ClientVersion version) {
                return IDS.id(this);
            }

            public static PacketTypeCommon getById(ClientVersion version, int id) {
                return IDS.get(id);
            }
        }
    }
}
