package ac.epsilon.session;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * Client behavior gated by protocol.
 */
public enum Client {
    /**
     * Declared in protocol order; of() returns the first constant whose protocol matches.
     */
    V_26_1(ClientVersion.V_26_1, "26.1.2"),
    V_26_2(ClientVersion.V_26_2, "26.2");

    /** Minimum squared position delta worth sending as a movement packet. */
    public static final double SEND_THRESHOLD_SQ = 4.0E-8;

    private final ClientVersion pe;
    private final ServerVersion packetVersion;
    private final String jar;

    Client(ClientVersion pe, String jar) {
        this.pe = pe;
        // The packet version is derived once from the protocol number when the constant is
        // created.
        this.packetVersion = Profile.server(pe.getProtocolVersion());
        this.jar = jar;
    }

    /**
     * Whether friction modifiers are applied in addition to the base block friction.
     */
    public boolean hasFrictionModifiers() {
        return this == V_26_2;
    }

    /**
     * Whether peaceful entity spawns are rejected.
     */
    public boolean rejectsPeacefulEntitySpawns() {
        return this == V_26_2;
    }

    /** Whether an empty spectator attack is reported. */
    public boolean reportsEmptySpectatorAttack() {
        return this == V_26_2;
    }

    /** Whether the spectator menu rechecks its targets. */
    public boolean rechecksSpectatorMenuTargets() {
        return this == V_26_2;
    }

    /** The spectator target id, or null where this client treats -1 as no target. */
    public Integer spectatorTargetId(int entityId) {
        // Only V_26_2 turns -1 into null; V_26_1 keeps -1 as a literal id.
        return this == V_26_2 && entityId == -1 ? null : entityId;
    }

    /** Whether ground acceleration is capped. */
    public boolean capsGroundAcceleration() {
        return this == V_26_2;
    }

    /** Whether movement uses collision restitution. */
    public boolean usesCollisionRestitution() {
        return this == V_26_2;
    }

    /** Whether crafting results are cloned. */
    public boolean craftsClonedResults() {
        return this == V_26_2;
    }

    /** Whether the miss time is armed before the current screen's tick. */
    public boolean armsMissTimeBeforeScreenTick() {
        return this == V_26_1;
    }

    /** Whether chat is ticked after the game mode. */
    public boolean ticksChatAfterGameMode() {
        return this == V_26_2;
    }

    /** Whether the debug modifier sets keys while screens are open. */
    public boolean debugModifierSetsKeysUnderScreens() {
        return this == V_26_1;
    }

    /** Whether assigning a beacon primary effect clears its stored secondary. */
    public boolean beaconPrimaryClearsSecondary() {
        return this == V_26_2;
    }

    /** Whether touchscreen slot clicks are handled. */
    public boolean touchscreenClicks() {
        return this == V_26_1;
    }

    /** The lowest knockback resistance this client accepts. */
    public double minimumKnockbackResistance() {
        // V_26_2 allows negative resistance down to -2.0, while V_26_1 stops at zero.
        return this == V_26_2 ? -2.0 : 0.0;
    }

    /** Client for a handshake protocol, or null when it is not known. */
    public static Client of(int protocol) {
        for (Client client : values()) {
            if (client.pe.getProtocolVersion() == protocol) return client;
        }
        // Protocols that match no constant give null rather than falling back to the nearest
        // version.
        return null;
    }

    public ClientVersion pe() {
        return pe;
    }

    public int protocol() {
        return pe.getProtocolVersion();
    }

    public ServerVersion packetVersion() {
        return packetVersion;
    }

    public String jar() {
        return jar;
    }
}
