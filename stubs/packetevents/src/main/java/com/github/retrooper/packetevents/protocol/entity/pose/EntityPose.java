/* Stands in for PacketEvents (not its code): entity poses, named and ordered as vanilla's. */
package com.github.retrooper.packetevents.protocol.entity.pose;

/** An entity pose; its ordinal is the wire id and its name is vanilla's Pose name. */
public enum EntityPose {
    /**
     * The ordinal is the wire id for every client version here. PacketEvents maps pose ids per
     * client version.
     */
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, CROAKING, USING_TONGUE,
    SITTING, ROARING, SNIFFING, EMERGING, DIGGING, SLIDING, SHOOTING, INHALING
}
