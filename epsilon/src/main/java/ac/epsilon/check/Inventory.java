/*
 * Rejects inventory contradictions in three cases: the inventory mismatch on each recorded tick,
 * the per-tick mismatch after simulation when the session ticked, and late inventory verification
 * failures.
 */
package ac.epsilon.check;

import ac.epsilon.player.Verification;
import ac.epsilon.session.Session;

/** Rejects a recorded inventory that contradicts the player's own packets. */
public final class Inventory extends Check {

    Inventory(Session session) {
        super(session, "Inventory");
    }

    @Override
    public void recorded() {
        // A null reason means there is no mismatch.
        String why = session.player().inventoryMismatch();
        if (why != null) reject(why);
    }

    @Override
    public void simulated() {
        String why = session.player().tickInventoryMismatch();
        if (session.ticked() && why != null) reject(why);
        rejectLate(Verification.Owner.INVENTORY);
    }
}
