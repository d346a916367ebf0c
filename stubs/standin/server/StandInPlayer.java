// Stand-in server: a player, joined from the console; its UUID comes from its name.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final StandInInventory inventory = new StandInInventory(null, 36, "Inventory");
    private Inventory openTop = inventory;
    int xpPoints;
    int xpLevels;
    boolean op;
    boolean online;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    /**
     * Every permission goes by op status alone; on Paper a permission whose default is true is
     * also granted to players who are not op.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public StandInInventory getInventory() { return inventory; }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + message);
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory top = openTop;
        return () -> top;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openTop = inventory;
        return getOpenInventory();
    }

    /** Fires the close event when anything but the player's own inventory is open. */
    @Override
    public void closeInventory() {
        if (openTop == inventory) return;
        InventoryView view = getOpenInventory();
        openTop = inventory;
        server.fire(new InventoryCloseEvent(view, this));
    }
}
