/*
 * Holds one vehicle move: position, two rotation angles and an on-ground flag.
 */
package ac.epsilon.player;

public record VehicleMove(double x, double y, double z, float yRot, float xRot, boolean onGround) {}
