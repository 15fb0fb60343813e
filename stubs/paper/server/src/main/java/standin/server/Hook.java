/* Stands in for the Paper server (not Paper's code): a fishing bobber cast by a player. */
package standin.server;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;

/**
 * A bobber: it leaves its owner's eyes along the look at 0.6 blocks a tick, slows by 0.92 and falls by 0.03
 * a tick, rests on the floor, and holds the first other player it touches, riding at 0.8 of their height.
 */
final class Hook implements FishHook {

    final int id;
    final UUID uuid = UUID.randomUUID();
    final ServerPlayer owner;
    double x;
    double y;
    double z;
    double dx;
    double dy;
    double dz;
    ServerPlayer hooked;

    Hook(int id, ServerPlayer owner) {
        this.id = id;
        this.owner = owner;
        double yaw = Math.toRadians(owner.yaw);
        double pitch = Math.toRadians(owner.pitch);
        x = owner.x;
        y = owner.y + 1.62;
        z = owner.z;
        dx = -Math.sin(yaw) * Math.cos(pitch) * 0.6;
        dy = -Math.sin(pitch) * 0.6;
        dz = Math.cos(yaw) * Math.cos(pitch) * 0.6;
    }

    /** Moves one tick; true when the position changed. */
    boolean tick(Collection<ServerPlayer> players) {
        double ox = x, oy = y, oz = z;
        if (hooked != null) {
            x = hooked.x;
            y = hooked.y + 1.8 * 0.8;
            z = hooked.z;
        } else if (dx != 0 || dy != 0 || dz != 0) {
            x += dx;
            y += dy;
            z += dz;
            dx *= 0.92;
            dy = dy * 0.92 - 0.03;
            dz *= 0.92;
            if (y <= Game.FLOOR) {
                y = Game.FLOOR;
                dx = dy = dz = 0;
            }
            // Only players are caught here; in Minecraft a bobber also hooks mobs and other
            // entities.
            for (ServerPlayer player : players) {
                if (player != owner && Math.abs(player.x - x) < 0.425 && Math.abs(player.z - z) < 0.425
                        && y > player.y - 0.125 && y < player.y + 1.925) {
                    hooked = player;
                    dx = dy = dz = 0;
                    break;
                }
            }
        }
        return x != ox || y != oy || z != oz;
    }

    @Override
    public Entity getHookedEntity() {
        return hooked == null ? null : hooked.bukkit;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return new Location(x, y, z);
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
