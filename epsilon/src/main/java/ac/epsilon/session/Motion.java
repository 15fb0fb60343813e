/*
 * Tracks a player's live position, rotation and movement flags from replayed client packets, along
 * with the server teleports still awaiting confirmation. Server position-and-look packets enter a
 * FIFO through queue. A client teleport confirmation that matches the queue head arms
 * teleportConfirmed, and the next full airborne, collision-free movement packet then lands that
 * teleport through acceptTeleport instead of moving normally. apply and handlerReply reset the
 * per-packet flags, and tickEnd closes each client tick. Frame is a lazily built snapshot that
 * every mutator discards.
 */
package ac.epsilon.session;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.util.ArrayDeque;
import java.util.List;

/** Live position and requirements, and the packets that move them. */
public final class Motion {

    /**
     * Current position and rotation. A packet that omits a field leaves its old value in place.
     */
    private double x, y, z;
    private float yaw, pitch;

    /**
     * Position before the last applied move. For a tick with no movement packet, tickEnd copies
     * the current position here, so xO equals x afterwards.
     */
    private double xO, yO, zO;
    private boolean onGround;
    private boolean horizontalCollision;
    private boolean moving;
    private boolean rotationReported;
    /**
     * Set only by acceptTeleport and cleared at the start of every apply and handlerReply, so it
     * holds only for the packet that landed the teleport.
     */
    private boolean teleport;
    /**
     * Set by each applied movement packet and cleared by tickEnd, which reads it to tell whether
     * the tick had no movement packet.
     */
    private boolean flew;

    private boolean dropped;

    private int acceptedId;
    private Spot accepted;
    /**
     * Becomes true when a confirmation matches the queue head and stays set through movement
     * packets that fail the landing conditions. acceptTeleport clears it, and so does any later
     * confirmation that does not match.
     */
    private boolean teleportConfirmed;
    private String mismatch;
    /**
     * Teleports in the order they were queued; a confirmation is matched only against the head.
     */
    private final ArrayDeque<Spot> teleports = new ArrayDeque<>();
    /**
     * Cached snapshot; every method that changes state sets it to null.
     */
    private Frame frame;

    /** One teleport awaiting its confirmation. */
    public record Spot(int id, double x, double y, double z, float yaw, float pitch,
                       double dx, double dy, double dz, RelativeFlag relatives) {}

    /** The motion a movement packet describes once applied, as a checker reads it live. */
    public record Frame(double x, double y, double z, float yaw, float pitch,
                        boolean onGround, boolean horizontalCollision,
                        boolean moving, boolean rotationReported, boolean hasMovementPacket,
                        Spot accepted, List<Spot> teleports) {

        /**
         * Copies the list so that a frame already handed out does not follow later changes to the
         * queue.
         */
        public Frame { teleports = List.copyOf(teleports); }

        /** Whether {@code spot} is still waiting for its confirmation. */
        public boolean pending(Spot spot) {
            // Compares by identity, so a different Spot with equal components does not count as
            // pending.
            return teleports.stream().anyMatch(candidate -> candidate == spot);
        }
    }

    public Frame frame() {
        // Built on first use and reused until a mutator clears it; flew supplies
        // hasMovementPacket.
        if (frame == null) frame = new Frame(x, y, z, yaw, pitch, onGround, horizontalCollision,
                moving, rotationReported, flew, accepted,
                teleports.isEmpty() ? List.of() : List.copyOf(teleports));
        return frame;
    }

    public double x() { return x; }

    public double y() { return y; }

    public double z() { return z; }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }

    public double xO() { return xO; }

    public double yO() { return yO; }

    public double zO() { return zO; }

    public boolean onGround() { return onGround; }

    public boolean horizontalCollision() { return horizontalCollision; }

    public boolean moving() { return moving; }

    /** Whether a movement packet has been applied this tick. */
    public boolean hasMovementPacket() { return flew; }

    public boolean teleport() { return teleport; }

    /** The id the client last accepted, or 0 before any. */
    public int acceptedId() { return acceptedId; }

    /** Whether this movement was applied while a teleport was still pending. */
    public boolean dropped() { return dropped; }

    /** Whether any teleport is awaiting its confirmation. */
    public boolean teleportQueued() { return !teleports.isEmpty(); }

    /** Queues a teleport for its confirmation. */
    Spot queue(WrapperPlayServerPlayerPositionAndLook look) {
        // The queue that a cached frame lists is about to change.
        frame = null;
        Vector3d delta = look.getDeltaMovement();
        var spot = new Spot(look.getTeleportId(), look.getX(), look.getY(), look.getZ(),
                look.getYaw(), look.getPitch(), delta.getX(), delta.getY(), delta.getZ(),
                look.getRelativeFlags());
        teleports.add(spot);
        return spot;
    }

    /** Whether {@code spot} is still waiting for its confirmation. */
    public boolean pending(Spot spot) {
        return teleports.stream().anyMatch(candidate -> candidate == spot);
    }

    /** The confirmed teleport, while it awaits checking. */
    public Spot accepted() { return accepted; }

    /** Why this packet set no state, or null. */
    public String mismatch() { return mismatch; }

    /** Clears this tick's flags. Returns whether the handler runs now, which is never. */
    boolean handlerReply() {
        frame = null;
        teleport = false;
        dropped = false;
        mismatch = null;
        return false;
    }

    /** Applies a movement tape record. Returns whether the handler runs. */
    boolean apply(Profile profile, Tape.Record record, PacketTypeCommon type) {
        frame = null;
        teleport = false;
        dropped = false;
        mismatch = null;
        if (type == PacketType.Play.Client.TELEPORT_CONFIRM) {
            int id = Packets.read(new WrapperPlayClientTeleportConfirm(0), profile, record)
                    .getTeleportId();
            var queued = teleports.peek();
            // Only the head can match. With teleports 5 and 6 queued, confirming 6 first records a
            // mismatch and leaves both queued.
            teleportConfirmed = queued != null && queued.id == id;
            if (!teleportConfirmed) mismatch = "teleport confirmation for no pending teleport " + id;
            return false;
        }
        // Among non-movement packets, only client tick end can run the handler, and only when
        // tickEnd finds the tick had no movement packet.
        if (!WrapperPlayClientPlayerFlying.isFlying(type))
            return type == PacketType.Play.Client.CLIENT_TICK_END && tickEnd();

        // The two flags, derived from the packet type, tell the wrapper whether the body holds a
        // position and whether it holds a rotation.
        WrapperPlayClientPlayerFlying flying = Packets.read(new WrapperPlayClientPlayerFlying(
                        type == PacketType.Play.Client.PLAYER_POSITION
                                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION,
                        type == PacketType.Play.Client.PLAYER_ROTATION
                                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION,
                        false, new Location(0.0, 0.0, 0.0, 0.0F, 0.0F)),
                profile, record);
        Location loc = flying.getLocation();
        boolean hasPos = flying.hasPositionChanged();
        boolean hasRot = flying.hasRotationChanged();

        // Fields missing from the packet carry over, so a rotation-only packet keeps x, y and z.
        double nx = hasPos ? loc.getX() : x;
        double ny = hasPos ? loc.getY() : y;
        double nz = hasPos ? loc.getZ() : z;
        float nyaw = hasRot ? loc.getYaw() : yaw;
        float npitch = hasRot ? loc.getPitch() : pitch;

        // After a confirmation, the next full airborne, collision-free move lands the teleport.
        if (teleportConfirmed && hasPos && hasRot && !flying.isOnGround() && !flying.isHorizontalCollision()
                && acceptTeleport(nx, ny, nz, nyaw, npitch))
            return false;
        // A move applied while teleports remain queued is marked dropped. This includes a
        // confirmed teleport whose candidate move was on the ground or colliding.
        if (!teleports.isEmpty()) dropped = true;

        xO = x;
        yO = y;
        zO = z;
        x = nx;
        y = ny;
        z = nz;
        yaw = nyaw;
        pitch = npitch;
        // True whenever the packet carried a position, even one equal to the previous position.
        moving = hasPos;
        rotationReported = hasRot;
        onGround = flying.isOnGround();
        horizontalCollision = flying.isHorizontalCollision();
        flew = true;
        return true;
    }

    /**
     * Pops the head and takes the client's reported position, not the Spot's coordinates. xO is
     * left unchanged and moving is false, so the landing packet reports no displacement. Returns
     * false only when the queue is empty, in which case apply treats the packet as a normal move.
     */
    private boolean acceptTeleport(double nx, double ny, double nz, float nyaw, float npitch) {
        var queued = teleports.peek();
        if (queued == null) return false;
        teleports.poll();
        teleportConfirmed = false;
        x = nx;
        y = ny;
        z = nz;
        yaw = nyaw;
        pitch = npitch;
        moving = false;
        rotationReported = true;
        teleport = true;
        acceptedId = queued.id;
        accepted = queued;
        return true;
    }

    private boolean tickEnd() {
        // A tick with no movement packet is silent.
        boolean silent = !flew;
        flew = false;
        rotationReported = false;
        // The handler already ran for each movement packet in this tick, so it does not run again
        // here.
        if (!silent) return false;
        // For a silent tick, the previous position becomes the current one, so the tick reads as
        // zero displacement, and the handler runs once for it.
        xO = x;
        yO = y;
        zO = z;
        moving = false;
        return true;
    }
}
