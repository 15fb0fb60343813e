/*
 * Pairs a vehicle move with a nullable sprint flag; moved() drops the move.
 */
package ac.epsilon.player;

public record RiderReports(VehicleMove move, Boolean sprinting) {

    public RiderReports moved() {
        return sprinting == null ? null : new RiderReports(null, sprinting);
    }
}
