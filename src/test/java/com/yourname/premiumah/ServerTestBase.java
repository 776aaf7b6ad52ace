package com.yourname.premiumah;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.yourname.premiumah.model.ClaimRecord;
import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.util.TextUtil;
import com.yourname.standin.StandInPlayer;
import com.yourname.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PremiumAH in the stand-in server with a fresh data folder, and reads what players got.
 */
abstract class ServerTestBase {

    /**
     * JUnit gives each test its own empty folder; restart reuses it.
     */
    @TempDir
    Path folder;
    /**
     * Gathers all server output, across restarts too, since each boot prints into this same
     * buffer; log() reads it.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    StandInServer server;
    PremiumAHPlugin plugin;

    /** Writes the bundled config.yml changed by "old", "new" pairs, without click debounce, and starts. */
    void start(String... replacements) throws Exception {
        String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // The debounce edit is appended as one more pair, so every test runs with click debounce
        // at 0.
        replacements = Arrays.copyOf(replacements, replacements.length + 2);
        replacements[replacements.length - 2] = "click-debounce-millis: 350";
        replacements[replacements.length - 1] = "click-debounce-millis: 0";
        for (int i = 0; i < replacements.length; i += 2) {
            // The old text is read before the assignment, so a pair whose old string is absent
            // leaves text unchanged and fails, naming that string; replace changes every
            // occurrence, and later pairs see earlier results.
            assertNotEquals(text, text = text.replace(replacements[i], replacements[i + 1]), replacements[i]);
        }
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), text);
        boot();
    }

    /** Stops the server and starts a new one over the same folder. */
    void restart() throws Exception {
        server.stop();
        boot();
    }

    private void boot() throws Exception {
        // An autoflushing UTF-8 stream over the shared buffer.
        server = new StandInServer(folder.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        plugin = (PremiumAHPlugin) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    Path dataFolder() {
        return folder.resolve("plugins/PremiumAH");
    }

    void dataYml(String yaml) throws IOException {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("data.yml"), yaml);
    }

    StandInPlayer join(String name, double money) {
        StandInPlayer player = server.join(name);
        // Overwrites any balance the player already had.
        server.economy().setBalance(player.getUniqueId(), money);
        return player;
    }

    double balance(StandInPlayer player) {
        return server.economy().getBalance(player.getUniqueId());
    }

    void run(StandInPlayer player, String command) {
        server.dispatch(player, command);
    }

    void click(StandInPlayer player, int slot) {
        server.click(player, slot, ClickType.LEFT);
    }

    void click(StandInPlayer player, int slot, ClickType click) {
        server.click(player, slot, click);
    }

    /** Puts the item in the main hand and lists it with /ah sell PRICE. */
    void sell(StandInPlayer player, Material material, double price) {
        player.getInventory().setItemInMainHand(new ItemStack(material));
        run(player, "/ah sell " + price);
    }

    String lastMessage(StandInPlayer player) {
        // Only lines with the plug-in's "Dirt Auctions" prefix count, so views, sounds, drops and
        // chat are skipped; with none the result is empty, which contains() never matches for
        // non-empty text.
        List<String> lines = player.received().stream().filter(line -> line.startsWith("Dirt Auctions")).toList();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    String title(StandInPlayer player) {
        return TextUtil.plain(player.getOpenInventory().getTopInventory().title());
    }

    /** The material in a slot of the open view; null for an empty or filler slot. */
    Material top(StandInPlayer player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        return item == null || item.getType() == Material.BLACK_STAINED_GLASS_PANE ? null : item.getType();
    }

    int count(StandInPlayer player, Material material) {
        // Counts storage slots only, summing stack sizes, so items on the cursor or in the open
        // view are left out.
        return Arrays.stream(player.getInventory().getStorageContents())
                .filter(item -> item != null && item.getType() == material)
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    List<Listing> listings() {
        return List.copyOf(plugin.listingManager().all());
    }

    List<ClaimRecord> claims(StandInPlayer player) {
        return plugin.claimManager().claimsFor(player.getUniqueId());
    }

    String log() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /** A data.yml listing by the player, ACTIVE, whose expiry is the given offset from now. */
    String legacyListing(String id, StandInPlayer seller, Material material, long expiresIn) {
        // Uses the current clock, so an offset of -1000 gives a listing that ran out one second
        // ago.
        long now = System.currentTimeMillis();
        // The item uses the == type key of Bukkit's serialized form, and the price is always 10.0.
        return "  " + id + ":\n    seller-uuid: " + seller.getUniqueId() + "\n    seller-name: " + seller.getName()
                + "\n    item:\n      ==: org.bukkit.inventory.ItemStack\n      type: " + material + "\n      amount: 1"
                + "\n    price: 10.0\n    created-at: " + now + "\n    expires-at: " + (now + expiresIn) + "\n    status: ACTIVE\n";
    }
}
