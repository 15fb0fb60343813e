/*
 * Accepts or rejects player actions and teleport-menu targets, with false meaning rejected. The
 * first reported target is remembered. A later target not ordering below it, or the first one if
 * the hotbar phase already ended, becomes the repeated target. Every later report must equal that
 * repeated target.
 */
package ac.epsilon.player;

import java.util.UUID;

final class SpectatorInput {

    private UUID first;
    private UUID repeated;
    private boolean hotbarEnded;
    private boolean menuLoopEnded;

    boolean inActionLoop() { return repeated != null; }

    void laterLoop() { hotbarEnded = true; }

    boolean accept(Interaction.Action action) {
        if (action instanceof Interaction.MenuTeleport menu) return report(menu.target());
        hotbarEnded = true;
        if (action instanceof Interaction.Release) {
            menuLoopEnded = true;
            return repeated == null;
        }
        if (action instanceof Interaction.Dig dig && dig.action() == Interaction.Digging.STOP) {
            menuLoopEnded = true;
        }
        if (repeated == null) return true;
        // With a repeated target set, these five action kinds are rejected; any other ends the
        // menu loop and is accepted.
        if (!(action instanceof Interaction.Attack)
                && !(action instanceof Interaction.Stab)
                && !(action instanceof Interaction.Spectate)
                && !(action instanceof Interaction.PickEntity)
                && !(action instanceof Interaction.PickBlock)) {
            menuLoopEnded = true;
            return true;
        }
        return false;
    }

    boolean report(UUID target) {
        if (menuLoopEnded) return false;
        if (first == null) {
            first = target;
            if (hotbarEnded) repeated = target;
            return true;
        }
        if (repeated != null) return repeated.equals(target);
        // Uses UUID.compareTo ordering.
        if (target.compareTo(first) < 0) return false;
        repeated = target;
        return true;
    }
}
