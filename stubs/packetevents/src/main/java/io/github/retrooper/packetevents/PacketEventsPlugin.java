/* Stands in for PacketEvents (not its code): the Paper plugin "packetevents" that carries the API. */
package io.github.retrooper.packetevents;

import com.github.retrooper.packetevents.PacketEvents;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads PacketEvents into the server; the API itself lives in {@link PacketEvents}. */
public final class PacketEventsPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        getLogger().info("PacketEvents stand-in serving " + PacketEvents.getAPI().getServerManager().getVersion());
    }
}
