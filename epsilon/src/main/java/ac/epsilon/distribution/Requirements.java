package ac.epsilon.distribution;

/**
 * What a release needs of the server it runs on, or what a server has: the
 * Java feature version, the Minecraft version and the PacketEvents version.
 * A release's requirements are minimums.
 */
public record Requirements(String java, String minecraft, String packetevents) {

    /**
     * What the server lacks for a release with these requirements.
     *
     * @return {@code null} when the server meets every requirement, otherwise
     *         the phrase that completes "release X needs …", such as "Java 25"
     */
    public String unmet(Requirements server) {
        // Requirements are checked in this order and only the first unmet one is reported. A
        // server version equal to the minimum passes, since only a negative comparison fails.
        if (compare(server.java, java) < 0) return "Java " + java;
        if (compare(server.minecraft, minecraft) < 0) return "Minecraft " + minecraft;
        if (compare(server.packetevents, packetevents) < 0) return "PacketEvents " + packetevents;
        return null;
    }

    /**
     * Orders versions by their numeric segments: "9" before "21", "26.1.2"
     * before "26.2", and a missing segment counts as 0. A segment's digits end
     * at its first other character, so suffixes such as "-SNAPSHOT" or "+hash"
     * do not take part.
     *
     * @return negative when {@code a} is older than {@code b}, 0 when equal,
     *         positive when newer
     */
    public static int compare(String a, String b) {
        // Splitting on literal dots means "26.1" and "26.1.0" compare equal, and "1.20-pre1" reads
        // as 1.20.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int order = Long.compare(number(left, i), number(right, i));
            if (order != 0) return order;
        }
        return 0;
    }

    /**
     * A segment with no leading digit, such as "rc1", counts as 0.
     */
    private static long number(String[] segments, int index) {
        if (index >= segments.length) return 0;
        String segment = segments[index];
        int digits = 0;
        while (digits < segment.length() && Character.isDigit(segment.charAt(digits))) digits++;
        return digits == 0 ? 0 : Long.parseLong(segment.substring(0, digits));
    }
}
