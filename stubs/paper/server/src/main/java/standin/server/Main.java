/* Stands in for the Paper server (not Paper's code): its start. */
package standin.server;

import java.nio.file.Path;

/**
 * Starts the server in the working directory. System properties: {@code minecraft.version} (default
 * 26.1.2), {@code server.port} (default 25565).
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        var server = new StandInServer(Path.of("").toAbsolutePath(), System.getProperty("minecraft.version", "26.1.2"));
        server.start();
        server.readConsole();
        server.run();
        System.exit(0);
    }
}
