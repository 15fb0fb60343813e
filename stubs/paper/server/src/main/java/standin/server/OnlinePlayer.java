/* Stands in for the Paper server (not Paper's code): the Bukkit view of a connected player. */
package standin.server;

import com.github.retrooper.packetevents.protocol.nbt.TextNbt;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A connected player: messages print on the console as {@code [name] text} and reach the client as system chat. */
final class OnlinePlayer implements Player {

    private final ServerPlayer handle;

    OnlinePlayer(ServerPlayer handle) {
        this.handle = handle;
    }

    /** The server's own player object; PacketEvents' SpigotReflectionUtil calls this by reflection. */
    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return handle.id;
    }

    @Override
    public String getName() {
        return handle.name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only listed names count here; Bukkit also applies permission defaults and operator
        // status.
        return handle.permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        // Paper does not print player messages to the console.
        System.out.println("[" + handle.name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        handle.link.send(new Packet(PacketType.Play.Server.SYSTEM_CHAT_MESSAGE, packet -> {
            packet.writeNBT(TextNbt.write(message));
            packet.writeBoolean(false);
        }));
    }

    /** Closes the open menu; must run on the main thread. */
    @Override
    public void closeInventory() {
        handle.closeContainer();
    }

    @Override
    public int getEntityId() {
        return handle.entityId;
    }

    @Override
    public Location getLocation() {
        return new Location(handle.x, handle.y, handle.z);
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }
}
