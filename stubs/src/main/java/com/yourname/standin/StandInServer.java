// Stand-in for a Paper server: loads plug-ins from plugin.yml, runs 20 ticks a second and reads
// console lines that join players, run their commands, clicks and chat, and print what they get.
package com.yourname.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private static final String USAGE = """
            Lines: join NAME | quit NAME | op NAME | perm NAME NODE true|false | give NAME MATERIAL [AMOUNT]
              money NAME AMOUNT | balance NAME | /COMMAND ARGS (console) | stop
              NAME /COMMAND ARGS | NAME tab /COMMAND ARGS | NAME click SLOT [left|right|shift_left|shift_right]
              NAME drag SLOT... | NAME close | NAME chat TEXT | NAME cursor MATERIAL [AMOUNT] | NAME look | NAME inv""";

    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    /** Every player who ever joined, by lower-case name; online ones also in online. */
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private boolean running = true;

    /** Becomes Bukkit's server, with the in-memory economy registered for Vault's Economy. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Set on each construction, so restart calls it again; Bukkit's own setServer refuses a
        // second server.
        Bukkit.setServer(this);
        servicesManager.register(Economy.class, economy);
    }

    /** Starts in the current folder, loads each jar in plugins/ and reads console lines. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in file-name order with no regard to depend or softdepend, unlike Bukkit.
        Arrays.sort(jars == null ? new File[0] : jars);
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        server.print(USAGE);
        server.readConsole();
    }

    /** One line at most each tick, so what a line schedules runs before the next line. */
    private void readConsole() throws InterruptedException {
        String end = new String("end of input");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == end) {
                break;
            }
            if (line != null) {
                run(line);
            }
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
        stop();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> declared = new HashMap<>();
        for (Map.Entry<?, ?> entry : map(description.get("commands")).entrySet()) {
            Map<?, ?> spec = map(entry.getValue());
            List<String> aliases = spec.get("aliases") instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : spec.get("aliases") == null ? List.of() : List.of(String.valueOf(spec.get("aliases")));
            String label = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            PluginCommand command = new PluginCommand(label, aliases, (String) spec.get("usage"));
            declared.put(label, command);
            commands.put(label, command);
            aliases.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
        }
        // Only each permission's default is read; children and other keys are ignored, unlike
        // Bukkit.
        for (Map.Entry<?, ?> entry : map(description.get("permissions")).entrySet()) {
            Object value = map(entry.getValue()).get("default");
            permissionDefaults.put(String.valueOf(entry.getKey()), value == null ? "op" : String.valueOf(value));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), logger(name), declared);
        plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError error) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error enabling " + name, error);
            plugins.remove(plugin);
            plugin.onDisable();
        }
        return plugin;
    }

    /** Disables every plug-in, last loaded first. */
    public void stop() {
        running = false;
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDisable();
        }
        plugins.clear();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public StandInPlayer join(String name) {
        // No PlayerJoinEvent is fired here, unlike a Paper server, so listeners hear nothing of a
        // join.
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
        online.put(player.getUniqueId(), player);
        print(player.getName() + " joined");
        return player;
    }

    /** Closes the open view, then fires PlayerQuitEvent. */
    public void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        print(player.getName() + " left");
    }

    /** An online player by name; IllegalArgumentException otherwise. */
    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !online.containsKey(player.getUniqueId())) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public CommandSender console() {
        return console;
    }

    public MemoryEconomy economy() {
        return economy;
    }

    /** Runs "/label args" as the sender; false sends the command's usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: /" + words[0]));
            return;
        }
        // The command's plugin.yml permission is not checked here, unlike Bukkit, which tests it
        // before the executor runs.
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))
                    && command.getUsage() != null) {
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
            }
        } catch (RuntimeException exception) {
            print("Unhandled exception executing /" + words[0] + ": " + stackTrace(exception));
            sender.sendMessage(Component.text("An internal error occurred while running this command."));
        }
    }

    /** The completions of the last word; a trailing space completes an empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^\\s*/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A missing completer or a null result gives an empty list here, while Bukkit falls back
        // to matching online player names.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return result == null ? List.of() : result;
    }

    /**
     * Fires InventoryClickEvent; when no listener cancelled it, a left or right click swaps the
     * cursor item with the slot. Raw slots count the top inventory first, then the player's.
     */
    public void click(StandInPlayer player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        if (!player.hasView() || rawSlot < 0 || rawSlot >= view.getTopInventory().getSize() + 36) {
            throw new IllegalArgumentException("no slot " + rawSlot + " in an open view");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        pluginManager.callEvent(event);
        // Any unshifted click swaps cursor and slot. Minecraft would merge like stacks and lets a
        // right click pick up half or place one. Shift clicks, which Minecraft moves to the other
        // inventory, move nothing here.
        if (!event.isCancelled() && !click.isShiftClick()) {
            Inventory inventory = inventoryAt(view, rawSlot);
            int slot = slotAt(view, rawSlot);
            ItemStack previous = inventory.getItem(slot);
            inventory.setItem(slot, player.getItemOnCursor());
            player.setItemOnCursor(previous);
        }
    }

    /** Fires InventoryDragEvent; when not cancelled, the cursor stack is shared over the empty slots. */
    public void drag(StandInPlayer player, Set<Integer> rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        if (!player.hasView() || cursor == null) {
            throw new IllegalArgumentException("a drag needs an open view and an item on the cursor");
        }
        InventoryDragEvent event = new InventoryDragEvent(view, rawSlots);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int share = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int rawSlot : new TreeSet<>(rawSlots)) {
            Inventory inventory = inventoryAt(view, rawSlot);
            // Only empty slots take a share, where Minecraft also adds to slots holding the same
            // item.
            if (cursor.getAmount() > 0 && inventory.getItem(slotAt(view, rawSlot)) == null) {
                ItemStack placed = cursor.clone();
                placed.setAmount(Math.min(share, cursor.getAmount()));
                inventory.setItem(slotAt(view, rawSlot), placed);
                cursor.setAmount(cursor.getAmount() - placed.getAmount());
            }
        }
        player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    /** Fires AsyncChatEvent; when not cancelled, every player sees the line. */
    public void chat(StandInPlayer player, String text) {
        // The event fires on the calling thread, where Paper fires AsyncChatEvent off the main
        // thread; a listener's change to the message is ignored, since the original text is
        // printed.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            online.values().forEach(receiver -> receiver.tell("<" + player.getName() + "> " + text));
        }
    }

    /** Into the inventory, the main hand first. */
    public void give(StandInPlayer player, ItemStack item) {
        if (player.getInventory().getItem(0) == null && item.getAmount() <= item.getMaxStackSize()) {
            player.getInventory().setItemInMainHand(item);
        } else {
            player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
    }

    /** Runs one console line; a mistake prints what went wrong and the list of lines. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words[1]);
                case "quit" -> quit(player(words[1]));
                case "op" -> players.get(words[1].toLowerCase(Locale.ROOT)).setOp(true);
                case "perm" -> players.get(words[1].toLowerCase(Locale.ROOT)).setPermission(words[2], Boolean.parseBoolean(words[3]));
                case "give" -> give(player(words[1]), item(words, 2));
                case "money" -> economy.setBalance(StandInPlayer.offlineUuid(words[1]), Double.parseDouble(words[2]));
                case "balance" -> print(words[1] + " has " + economy.format(economy.getBalance(StandInPlayer.offlineUuid(words[1]))));
                case "stop" -> running = false;
                default -> {
                    if (words[0].startsWith("/")) {
                        dispatch(console, line);
                    } else {
                        runAsPlayer(player(words[0]), words, line.stripLeading().substring(words[0].length()).stripLeading());
                    }
                }
            }
        } catch (RuntimeException exception) {
            print("? " + exception.getMessage() + "\n" + USAGE);
        }
    }

    private void runAsPlayer(StandInPlayer player, String[] words, String rest) {
        String verb = words.length > 1 ? words[1] : "";
        if (verb.startsWith("/")) {
            dispatch(player, rest);
            return;
        }
        String text = rest.substring(verb.length()).replaceFirst("^ ", "");
        switch (verb) {
            case "tab" -> print("completions: " + tabComplete(player, text));
            case "click" -> click(player, Integer.parseInt(words[2]),
                    words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> {
                Set<Integer> slots = new TreeSet<>();
                Arrays.stream(words, 2, words.length).forEach(slot -> slots.add(Integer.parseInt(slot)));
                drag(player, slots);
            }
            case "close" -> player.closeInventory();
            case "chat" -> chat(player, text);
            case "cursor" -> player.setItemOnCursor(item(words, 2));
            case "look" -> describe(player.getOpenInventory().getTopInventory());
            case "inv" -> {
                describe(player.getInventory());
                print("cursor: " + (player.getItemOnCursor() == null ? "empty" : describe(player.getItemOnCursor())));
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private ItemStack item(String[] words, int index) {
        Material material = Material.matchMaterial(words[index]);
        if (material == null || material.isAir()) {
            throw new IllegalArgumentException("unknown material " + words[index]);
        }
        return new ItemStack(material, words.length > index + 1 ? Integer.parseInt(words[index + 1]) : 1);
    }

    private void describe(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                print("slot " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.toString());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        }
        return text.toString();
    }

    private static Inventory inventoryAt(InventoryView view, int rawSlot) {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    private static int slotAt(InventoryView view, int rawSlot) {
        int topSize = view.getTopInventory().getSize();
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    boolean permissionDefault(String permission, boolean op) {
        // Only these spellings count; Bukkit also reads forms such as notop or !operator as
        // not-op, which here fall to the op rule.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : "\n" + stackTrace(record.getThrown())));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static String stackTrace(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** A player who never joined has no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return null;
            }
        };
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
