/*
 * Keeps a stored yaw, pitch, ground flag and collision flag as a baseline that candidate values
 * are compared against. rotates and statusChanges test new values against it, kind turns the three
 * change flags into a Kind, and advance then moves the baseline forward. copy and the generated
 * equality let callers snapshot baselines and compare them.
 */
package ac.epsilon.player;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class MovementReports {
    private float yaw;
    private float pitch;
    private boolean onGround;
    private boolean horizontalCollision;

    /**
     * The copy is made field by field, so later rotation or status calls on either object do not
     * affect the other.
     */
    public MovementReports copy() {
        MovementReports copy = new MovementReports();
        copy.yaw = this.yaw;
        copy.pitch = this.pitch;
        copy.onGround = this.onGround;
        copy.horizontalCollision = this.horizontalCollision;
        return copy;
    }

    public float yaw() {
        return this.yaw;
    }

    public float pitch() {
        return this.pitch;
    }

    /**
     * The differences are taken in double, so any nonzero float difference counts as a rotation. A
     * NaN on either side gives a NaN difference, which is != 0.0 and so reports a rotation. 0.0
     * against -0.0 does not.
     */
    public boolean rotates(float yaw, float pitch) {
        double yawChange = yaw - this.yaw;
        double pitchChange = pitch - this.pitch;
        return yawChange != 0.0 || pitchChange != 0.0;
    }

    public boolean statusChanges(boolean onGround, boolean horizontalCollision) {
        return onGround != this.onGround || horizontalCollision != this.horizontalCollision;
    }

    /**
     * Movement takes priority over everything else. The status flag only matters when there is
     * neither movement nor rotation, e.g. (false, false, true) gives STATUS and (false, true,
     * true) gives ROTATION.
     */
    public static Kind kind(boolean moves, boolean rotates, boolean changesStatus) {
        if (moves) {
            return rotates ? Kind.POSITION_ROTATION : Kind.POSITION;
        }
        if (rotates) {
            return Kind.ROTATION;
        }
        return changesStatus ? Kind.STATUS : Kind.NONE;
    }

    /**
     * Nothing changes while in a vehicle or for a non-local player. The rotation is written only
     * when it differs from the stored one, while the status is always overwritten.
     */
    public void advance(boolean localPlayer, boolean hasVehicle, float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
        if (hasVehicle || !localPlayer) return;
        if (this.rotates(yaw, pitch)) this.rotation(yaw, pitch);
        this.status(onGround, horizontalCollision);
    }

    public void rotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void status(boolean onGround, boolean horizontalCollision) {
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
    }

    public enum Kind {
        NONE, POSITION, ROTATION, POSITION_ROTATION, STATUS
    }
}
