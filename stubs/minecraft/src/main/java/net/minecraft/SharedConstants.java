/* Stands in for Minecraft (not its code): version constants of the game. */
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** The game version, read from {@code /version.json} in the jar when present. */
public final class SharedConstants {
    private static String versionName = "26.1";

    private SharedConstants() {
    }

    public static void tryDetectVersion() {
        try (InputStream in = SharedConstants.class.getResourceAsStream("/version.json")) {
            if (in == null) return;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("name")) versionName = json.get("name").getAsString();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public static String getVersionName() {
        return versionName;
    }
}
