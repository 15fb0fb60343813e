package ac.epsilon.check;

/** A flag bound for people: the emitting check, its reason, and when. */
public record Flag(String check, String why, long timeNanos) {}
