/*
 * Rejects with the session's protocol mismatch reason on each recorded tick, and keeps the base
 * no-op after simulation.
 */
package ac.epsilon.check;

import ac.epsilon.session.Session;

/** Packet accounting (see {@link Session#protocolMismatch()}). */
public final class Protocol extends Check {

    Protocol(Session session) {
        super(session, "Protocol");
    }

    @Override
    public void recorded() {
        String why = session.protocolMismatch();
        if (why != null) reject(why);
    }
}
