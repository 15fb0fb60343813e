package ac.epsilon.distribution;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * What this installation has accepted and run, kept across restarts so the
 * updater can step back from a release that failed here.
 *
 * @param sequence the highest manifest sequence this installation has accepted
 * @param lastGood the newest release recorded as started here (see
 *                 {@link #started}), or {@code null}
 * @param refused  hashes of releases recorded as failed here
 */
public record Ledger(long sequence, Manifest.Release lastGood, Set<String> refused) {

    public static final Ledger EMPTY = new Ledger(0, null, Set.of());

    /**
     * Record that a manifest has been verified and accepted.
     */
    public Ledger accepted(long manifestSequence) {
        // Taking the maximum means an older manifest never lowers the recorded sequence, for
        // example accepting 7 after 9 leaves 9.
        return new Ledger(Math.max(sequence, manifestSequence), lastGood, refused);
    }

    /**
     * Record that {@code release} started; it becomes the last good release
     * and is no longer refused here.
     */
    public Ledger started(Manifest.Release release) {
        // Started clears this hash from the refused set, so a release that failed once and later
        // starts is trusted again.
        Set<String> rest = new HashSet<>(refused);
        rest.remove(release.sha256());
        return new Ledger(sequence, release, Set.copyOf(rest));
    }

    /**
     * Record that the release with this hash failed, so it is refused here.
     */
    public Ledger failed(String sha256) {
        Set<String> more = new HashSet<>(refused);
        more.add(sha256);
        return new Ledger(sequence, lastGood, Set.copyOf(more));
    }

    public static Ledger read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return EMPTY;
        try {
            JsonObject root =
                    JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            Manifest.Release lastGood = null;
            if (root.has("lastGood")) {
                JsonObject last = root.getAsJsonObject("lastGood");
                lastGood = new Manifest.Release(last.get("version").getAsString(), last.get("sha256").getAsString(),
                        last.get("size").getAsLong(), last.get("commit").getAsString());
            }
            Set<String> refused = new HashSet<>();
            // The refused array is required; a ledger file without it is reported as unreadable
            // rather than read as empty.
            for (JsonElement hash : root.getAsJsonArray("refused")) refused.add(hash.getAsString());
            return new Ledger(root.get("sequence").getAsLong(), lastGood, Set.copyOf(refused));
        } catch (RuntimeException malformed) {
            throw new IOException("unreadable update ledger " + file, malformed);
        }
    }

    public void write(Path file) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("sequence", sequence);
        if (lastGood != null) {
            JsonObject last = new JsonObject();
            last.addProperty("version", lastGood.version());
            last.addProperty("sha256", lastGood.sha256());
            last.addProperty("size", lastGood.size());
            last.addProperty("commit", lastGood.commit());
            root.add("lastGood", last);
        }
        JsonArray hashes = new JsonArray();
        // Sorting keeps the file byte-stable for the same set, whatever the hash set's iteration
        // order.
        refused.stream().sorted().forEach(hashes::add);
        root.add("refused", hashes);

        // Writing a sibling file and renaming it over the ledger means a crash mid-write leaves
        // the previous ledger whole, since the rename is atomic and on the same directory.
        Path part = file.resolveSibling(file.getFileName() + ".part");
        Files.writeString(part, root + "\n", StandardCharsets.UTF_8);
        Files.move(part, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Decide whether the running release is still trusted and which release,
     * if any, to stage next. A release refused here or by the manifest is
     * never staged; when the running release is refused and the manifest
     * offers nothing usable, the last good release is staged instead.
     *
     * @return the plan, with the reason the manifest's release was skipped, if it was
     */
    public Plan plan(Manifest manifest, Manifest.Release running, Requirements server) {
        Set<String> refusedHere = new HashSet<>(refused);
        if (manifest != null) refusedHere.addAll(manifest.refused());
        // The running release is trusted unless it is refused here or by the manifest; while it is
        // not trusted, a downgrade is allowed.
        boolean enforcing = !refusedHere.contains(running.sha256());
        Manifest.Release stage = null;
        String postponedBy = null;

        if (manifest != null && !manifest.core().sha256().equals(running.sha256())) {
            Manifest.Release next = manifest.core();
            // The requirements are checked before the refusal test but only matter when the
            // release is neither refused nor a disallowed downgrade.
            String unmet = manifest.requires().unmet(server);
            if (refusedHere.contains(next.sha256())) {
                postponedBy = "release " + next.version() + " was refused";
            } else if (enforcing && Requirements.compare(next.version(), running.version()) < 0) {
                // While the running release is trusted, a manifest may not
                // move it back to an older version.
                postponedBy =
                        "release " + next.version() + " is older than the running release " + running.version();
            } else if (unmet != null) {
                postponedBy = "release " + next.version() + " needs " + unmet;
            } else {
                stage = next;
            }
        }

        // Falling back to the last good release happens only when nothing was staged, the running
        // release is refused, and the last good is neither refused nor already running.
        if (stage == null && !enforcing && lastGood != null && !refusedHere.contains(lastGood.sha256())
                && !lastGood.sha256().equals(running.sha256())) {
            stage = lastGood;
        }

        // Skipped stays null when the manifest offered the running release or nothing, even if the
        // last good release was staged.
        return new Plan(enforcing, stage, postponedBy);
    }

    public record Plan(boolean enforcing, Manifest.Release stage, String skipped) {
    }
}
