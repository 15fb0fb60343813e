package ac.epsilon.session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Replies the client owes the server, kept in the order the server asked them. */
final class Replies {

    /**
     * Only this many challenges are kept; older ones are dropped, so a late reply to one of them
     * counts as having no challenge.
     */
    private static final int KEEP_ALIVE_WINDOW = 64;

    /** The server round trips a reply can be owed for. */
    enum Request {
        TELEPORT, PING, COOKIE, CONFIGURATION_START, CONFIGURATION_END, KNOWN_PACKS, ROTATION
    }

    private record Pending(Request request, boolean bundleOpen, int batch, ChunkBatches.Position ends, int phase) {}

    private record Challenge(long id, ChunkBatches.Position ends, int phase) {}

    /** Replies owed, in order. */
    private final List<Pending> requests = new ArrayList<>();
    /** The last keep-alive challenges not yet answered, newest last. */
    private final ArrayDeque<Challenge> challenges = new ArrayDeque<>();
    private int phases;
    private int batches;
    private boolean bundleNumbered;
    private boolean bundleRequested;
    /** The batch of the last request answered; a request is answerable only against it. */
    private int answeredBatch;

    /** Records a request. A request in an open bundle shares that bundle's batch number. */
    void requested(Request request, Arrival arrival, ChunkBatches.Position ends) {
        if (request == Request.CONFIGURATION_START || request == Request.CONFIGURATION_END) phases++;
        boolean bundled = arrival == Arrival.BUNDLED;
        // Each request gets a new batch number unless it joins a bundle that is already numbered.
        if (!bundled || !bundleNumbered) batches++;
        if (bundled) {
            bundleNumbered = true;
            bundleRequested = true;
        }
        requests.add(new Pending(request, bundled, batches, ends, phases));
    }

    /** Marks due the replies that were waiting on a now-closed bundle. */
    void bundleClosed() {
        bundleNumbered = false;
        bundleRequested = false;
        requests.replaceAll(pending -> pending.bundleOpen()
                ? new Pending(pending.request(), false, pending.batch(),
                        pending.ends(), pending.phase())
                : pending);
    }

    /** Whether a request arrived in the bundle still open. */
    boolean bundleRequested() { return bundleRequested; }

    /** Whether {@code request} is the oldest owed reply and may be answered now. */
    boolean due(Request request) {
        if (requests.isEmpty()) return false;
        var oldest = requests.getFirst();
        // Also requires that the oldest request's batch match the batch of the last answered
        // request.
        return oldest.request() == request && !oldest.bundleOpen() && oldest.batch() == answeredBatch;
    }

    /** Records a keep-alive challenge, bounding the history. */
    void challenged(long id, ChunkBatches.Position ends) {
        challenges.add(new Challenge(id, ends, phases));
        if (challenges.size() > KEEP_ALIVE_WINDOW) challenges.poll();
    }

    /** The violation a reply of {@code request} forms, given the acknowledgements received. */
    String answered(Request request, ChunkBatches batches) {
        int index = -1;
        for (int i = 0; i < requests.size() && index < 0; i++) {
            if (requests.get(i).request() == request) index = i;
        }
        if (index < 0) return null;
        var first = requests.getFirst().request();
        var pending = requests.get(index);
        // Answering drops every earlier owed reply too, so one out-of-order reply is reported only
        // once.
        requests.subList(0, index + 1).clear();
        answeredBatch = pending.batch();
        boolean acknowledged = batches.acknowledgedBefore(pending.ends());
        String failure = null;
        // Only one failure is reported, checked in this order: answered out of order, bundle still
        // open, chunk batch not yet acknowledged.
        if (index > 0) failure = name(request) + " reply before the reply to an earlier "
                + name(first);
        else if (pending.bundleOpen()) failure = name(request) + " reply before its bundle closed";
        else if (!acknowledged) failure = name(request)
                + " reply before an earlier chunk batch's acknowledgement";
        // A phase change drops the challenges issued in earlier phases.
        if (request == Request.CONFIGURATION_START || request == Request.CONFIGURATION_END)
            challenges.removeIf(challenge -> challenge.phase() < pending.phase());
        return failure;
    }

    /** The violation a keep-alive reply forms, given the acknowledgements received. */
    String keepAlive(long id, ChunkBatches batches) {
        var challenge = challenges.stream().filter(candidate -> candidate.id() == id).findFirst()
                .orElse(null);
        if (challenge == null) return "keep-alive " + id + " without its challenge";
        // Each challenge can be answered once; a second reply with the same id finds no challenge.
        challenges.remove(challenge);
        if (batches.acknowledgedBefore(challenge.ends().outsideBundles())) return null;
        return "keep-alive before an earlier chunk batch's acknowledgement";
    }

    private static String name(Request request) {
        return request.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
