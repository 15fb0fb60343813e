/* Stands in for the Paper server (not Paper's code): the server's own player object behind the Bukkit player. */
package standin.server;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * A joined player: connection, position, game mode, permissions and menus. Plugins reach it through
 * {@code getHandle()} by reflection, reading {@link #inventoryMenu} and {@link #containerMenu}. Changed on
 * the main thread only.
 */
public final class ServerPlayer {

    /** A menu the server keeps in step with the client. */
    public final class Menu {
        public final int containerId;
        final ItemStack[] items;
        int stateId;

        Menu(int containerId, int size) {
            this.containerId = containerId;
            items = new ItemStack[size];
            Arrays.fill(items, ItemStack.EMPTY);
        }

        /** Sends the menu's whole contents (WINDOW_ITEMS), as after any change the client may have missed. */
        public void sendAllDataToRemote() {
            stateId = stateId + 1 & 0x7FFF;
            // Paper sends the carried item here; this stub always sends an empty one.
            link.send(new WrapperPlayServerWindowItems(containerId, stateId, Arrays.asList(items.clone()), ItemStack.EMPTY));
        }
    }

    /** The personal inventory: 0 result, 1-4 crafting, 5-8 armour, 9-35 main, 36-44 hotbar, 45 offhand. */
    public final Menu inventoryMenu = new Menu(0, 46);
    /** The open menu, the personal inventory when none is open. */
    public Menu containerMenu = inventoryMenu;

    final Link link;
    final String name;
    final UUID id;
    final int entityId;
    final Set<String> permissions;
    final OnlinePlayer bukkit = new OnlinePlayer(this);
    GameMode gameMode = GameMode.SURVIVAL;
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    int selected;
    Hook hook;
    /** Whether position or rotation changed since the other players were last told. */
    boolean moved;

    ServerPlayer(Link link, String name, UUID id, int entityId, Set<String> permissions, double x, double y, double z) {
        this.link = link;
        this.permissions = permissions;
        this.name = name;
        this.id = id;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        // A rod in the last hotbar slot, for casting at other players.
        inventoryMenu.items[44] = ItemStack.builder().type(ItemTypes.FISHING_ROD).build();
    }

    ItemStack held() {
        return inventoryMenu.items[36 + selected];
    }

    /** Closes the open menu, telling the client, and returns to the personal inventory. */
    void closeContainer() {
        link.send(new WrapperPlayServerCloseWindow(containerMenu.containerId));
        containerMenu = inventoryMenu;
    }
}
