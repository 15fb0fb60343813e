/*
 * Builds one instance of each of four checks for a session and forwards every simulated and
 * recorded call to them.
 */
package ac.epsilon.check;

import ac.epsilon.session.Session;

/** Every check of a session, run in a fixed order. */
public final class Checks {

    private final Check[] all;

    public Checks(Session session) {
        // Array order fixes the order in which the checks run on each call.
        all = new Check[] {
                new Protocol(session),
                new Simulation(session),
                new Inventory(session),
                new Interaction(session)
        };
    }

    public void simulated() {
        for (var check : all) check.simulated();
    }

    public void recorded() {
        for (var check : all) check.recorded();
    }
}
