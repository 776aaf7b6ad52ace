// Stand-in for a Paper server's player: what it receives is printed and kept in received().
package com.yourname.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    /** Name-based, as an offline-mode server gives it. */
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(null);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    /**
     * Drops only log a line here, where a real world spawns an item entity that can be picked up.
     */
    private final World world = (location, item) -> tell("drops " + item + " at their feet");
    private boolean op;
    private InventoryView view;
    private ItemStack cursor;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Messages as plain text, views as "opens TITLE", sounds as "hears KEY", drops as "drops ...". */
    public List<String> received() {
        return received;
    }

    void tell(String line) {
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        tell(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /** An explicit setting first, else the default plugin.yml declares; undeclared nodes only for ops. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission);
        return value != null ? value : server.permissionDefault(permission, op);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory, this);
        tell("opens " + PlainTextComponentSerializer.plainText().serialize(top.title()) + " (" + top.getSize() + " slots)");
        return view;
    }

    /** Fires InventoryCloseEvent for the open view; the cursor item goes back to the inventory. */
    @Override
    public void closeInventory() {
        if (view == null) {
            return;
        }
        InventoryView old = view;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(item -> world.dropItemNaturally(getLocation(), item));
            cursor = null;
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        // With nothing open this gives a view whose top and bottom are both the player inventory,
        // where Bukkit gives the crafting view.
        return view != null ? view : new InventoryView(inventory, inventory, this);
    }

    boolean hasView() {
        return view != null;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always 0, 64, 0 in this stub, unlike Bukkit, where it is the player's position.
        return new Location(world, 0, 64, 0);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        tell("hears " + sound.key().key());
    }
}
