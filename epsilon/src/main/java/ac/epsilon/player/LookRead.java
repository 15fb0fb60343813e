package ac.epsilon.player;

/** Thrown when a client angle is read before it is resolved. */
public final class LookRead extends RuntimeException {
    /**
     * Stack trace is off, so there is no trace for the version to describe.
     */
    private static final long serialVersionUID = 1;

    private final OwnLook.Field field;

    public LookRead(OwnLook.Field field) {
        // Suppression and stack trace are disabled, making this cheap to throw for control flow.
        super("unresolved client angle: " + field, null, false, false);
        this.field = field;
    }

    public OwnLook.Field field() { return field; }
}
