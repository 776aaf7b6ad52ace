/*
 * Persists auction listings and claims in a SQLite database while keeping both in
 * insertion-ordered maps that the rest of the plugin reads and replaces. load opens the
 * connection, creates the tables and reads every row into the maps; when nothing was loaded it can
 * import an older data.yml once. save rewrites both tables from the maps in one transaction. Items
 * are stored as Base64 text through ItemStackSerializer, enums by constant name and UUIDs as
 * strings. All public methods are synchronized, so loads, saves, snapshots and replacements do not
 * interleave.
 */
package com.yourname.premiumah.storage;

import com.yourname.premiumah.model.ClaimReason;
import com.yourname.premiumah.model.ClaimRecord;
import com.yourname.premiumah.model.ClaimType;
import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.model.ListingStatus;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StorageManager {

    /**
     * Metadata key set to "true" once a legacy import has run, so it is not attempted again for
     * this database.
     */
    private static final String LEGACY_IMPORT_KEY = "legacy_yaml_imported";

    private final JavaPlugin plugin;
    /**
     * Set by load; connect builds its URL from databaseFile, so load must run before save or any
     * other database work.
     */
    private File databaseFile;
    private File legacyYamlFile;
    /**
     * Opened lazily by connect and reused across calls; close resets it to null so the next
     * connect opens a new one.
     */
    private Connection connection;
    /**
     * Working copies of all rows, keyed by id; the database changes only when save writes them
     * out.
     */
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    private final Map<String, ClaimRecord> claims = new LinkedHashMap<>();

    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void load() {
        plugin.getDataFolder().mkdirs();
        String databaseName = plugin.getConfig().getString("storage.sqlite-file", "auctionhouse.db");
        // getString's default applies only when the key is absent, so an explicitly empty or blank
        // name also falls back to the default file.
        if (databaseName == null || databaseName.isBlank()) {
            databaseName = "auctionhouse.db";
        }

        databaseFile = new File(plugin.getDataFolder(), databaseName);
        legacyYamlFile = new File(plugin.getDataFolder(), "data.yml");
        // Maps are emptied first so a reload does not keep entries whose rows are gone.
        listings.clear();
        claims.clear();

        try {
            // Order matters: the legacy import runs last because it only proceeds when both
            // database loads found nothing.
            connect();
            createSchema();
            loadListingsFromDatabase();
            loadClaimsFromDatabase();
            importLegacyYamlIfNeeded();
            plugin.getLogger().info("Loaded " + listings.size() + " listings and " + claims.size() + " claims from SQLite.");
        } catch (SQLException exception) {
            plugin.getLogger().severe("Failed to load SQLite storage: " + exception.getMessage());
        }
    }

    public synchronized void save() {
        try {
            connect();
            // Auto-commit is turned off so the deletes and inserts below commit together or not at
            // all.
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                // Both tables are wiped and refilled from the maps, so rows removed from memory
                // disappear from the database on the next successful save.
                statement.executeUpdate("DELETE FROM listings");
                statement.executeUpdate("DELETE FROM claims");
            }
            saveListings();
            saveClaims();
            connection.commit();
        } catch (SQLException | IOException | RuntimeException exception) {
            rollbackQuietly();
            plugin.getLogger().severe("Failed to save SQLite storage: " + exception.getMessage());
        } finally {
            // Auto-commit is restored on every path so later metadata writes commit on their own.
            setAutoCommitQuietly(true);
        }
    }

    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to close SQLite connection: " + exception.getMessage());
        } finally {
            // Cleared even when closing fails, so a later connect does not reuse this handle.
            connection = null;
        }
    }

    /**
     * Returns a new map holding the same Listing objects; changing the copy's entries leaves this
     * store untouched, but the listings themselves are shared.
     */
    public synchronized Map<String, Listing> listingsSnapshot() {
        return new LinkedHashMap<>(listings);
    }

    public synchronized Map<String, ClaimRecord> claimsSnapshot() {
        return new LinkedHashMap<>(claims);
    }

    /**
     * Replaces the in-memory contents only; call save to write them to SQLite.
     */
    public synchronized void replaceListings(Map<String, Listing> replacement) {
        listings.clear();
        listings.putAll(replacement);
    }

    public synchronized void replaceClaims(Map<String, ClaimRecord> replacement) {
        claims.clear();
        claims.putAll(replacement);
    }

    private void connect() throws SQLException {
        // Reuses an open connection, so load and save can both call connect freely.
        if (connection != null && !connection.isClosed()) {
            return;
        }

        try {
            // Loading the driver class registers it with DriverManager; a missing driver surfaces
            // as an SQLException that load and save log.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException exception) {
            throw new SQLException("SQLite JDBC driver is missing from the plugin jar.", exception);
        }

        connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // Waits up to 5000 ms on a locked database before failing, enables foreign key
            // enforcement and switches to write-ahead logging.
            statement.execute("PRAGMA busy_timeout = 5000");
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA journal_mode = WAL");
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each load leaves existing tables,
     * data and indexes alone.
     */
    private void createSchema() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS metadata (
                        key TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )
                    """);

            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS listings (
                        id TEXT PRIMARY KEY,
                        seller_uuid TEXT NOT NULL,
                        seller_name TEXT NOT NULL,
                        item TEXT NOT NULL,
                        price REAL NOT NULL,
                        created_at INTEGER NOT NULL,
                        expires_at INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        buyer_uuid TEXT,
                        buyer_name TEXT,
                        updated_at INTEGER NOT NULL
                    )
                    """);
            // These indexes cover lookups by status with expiry time and by seller with status.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_listings_status_expires ON listings(status, expires_at)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_listings_seller ON listings(seller_uuid, status)");

            // listing_id and item may be NULL: a claim need not point at a listing, and claims
            // saved without an item, as money claims may be, store NULL.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS claims (
                        id TEXT PRIMARY KEY,
                        owner_uuid TEXT NOT NULL,
                        owner_name TEXT NOT NULL,
                        listing_id TEXT,
                        type TEXT NOT NULL,
                        reason TEXT NOT NULL,
                        item TEXT,
                        money_amount REAL NOT NULL,
                        created_at INTEGER NOT NULL
                    )
                    """);
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_claims_owner ON claims(owner_uuid, created_at)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_claims_listing ON claims(listing_id)");
        }
    }

    private void loadListingsFromDatabase() throws SQLException {
        String sql = """
                SELECT id, seller_uuid, seller_name, item, price, created_at, expires_at, status,
                       buyer_uuid, buyer_name, updated_at
                FROM listings
                ORDER BY created_at DESC
                """;

        // Rows come newest first, so the map's insertion order, and every snapshot of it, starts
        // with the latest created_at.
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String id = result.getString("id");
                try {
                    ItemStack item = ItemStackSerializer.fromBase64(result.getString("item"));
                    // A bad row, such as an undecodable item or a malformed UUID, is skipped with
                    // a warning while the loop continues; an unknown status name becomes ACTIVE.
                    Listing listing = new Listing(
                            id,
                            UUID.fromString(result.getString("seller_uuid")),
                            result.getString("seller_name"),
                            item,
                            result.getDouble("price"),
                            result.getLong("created_at"),
                            result.getLong("expires_at"),
                            parseEnum(ListingStatus.class, result.getString("status"), ListingStatus.ACTIVE),
                            parseUuid(result.getString("buyer_uuid")),
                            result.getString("buyer_name"),
                            result.getLong("updated_at")
                    );
                    listings.put(id, listing);
                } catch (RuntimeException | IOException | ClassNotFoundException exception) {
                    plugin.getLogger().warning("Skipping invalid SQLite listing " + id + ": " + exception.getMessage());
                }
            }
        }
    }

    private void loadClaimsFromDatabase() throws SQLException {
        String sql = """
                SELECT id, owner_uuid, owner_name, listing_id, type, reason, item, money_amount, created_at
                FROM claims
                ORDER BY created_at DESC
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String id = result.getString("id");
                try {
                    // An unknown type name is read as ITEM, which then requires an item below.
                    ClaimType type = parseEnum(ClaimType.class, result.getString("type"), ClaimType.ITEM);
                    ItemStack item = null;
                    String encodedItem = result.getString("item");
                    // Only non-blank text is decoded, so a NULL or empty column leaves the item
                    // null.
                    if (encodedItem != null && !encodedItem.isBlank()) {
                        item = ItemStackSerializer.fromBase64(encodedItem);
                    }
                    // Item claims with nothing to hand out are dropped with a warning; money
                    // claims may have no item.
                    if (type == ClaimType.ITEM && item == null) {
                        plugin.getLogger().warning("Skipping SQLite item claim " + id + " because its item is missing.");
                        continue;
                    }
                    // An unknown reason name falls back to EXPIRED_LISTING.
                    ClaimRecord claim = new ClaimRecord(
                            id,
                            UUID.fromString(result.getString("owner_uuid")),
                            result.getString("owner_name"),
                            result.getString("listing_id"),
                            type,
                            parseEnum(ClaimReason.class, result.getString("reason"), ClaimReason.EXPIRED_LISTING),
                            item,
                            result.getDouble("money_amount"),
                            result.getLong("created_at")
                    );
                    claims.put(id, claim);
                } catch (RuntimeException | IOException | ClassNotFoundException exception) {
                    plugin.getLogger().warning("Skipping invalid SQLite claim " + id + ": " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Inserts every in-memory listing as one batch; it relies on save having emptied the table
     * first, since a duplicate id would violate the primary key.
     */
    private void saveListings() throws SQLException, IOException {
        String sql = """
                INSERT INTO listings
                    (id, seller_uuid, seller_name, item, price, created_at, expires_at, status, buyer_uuid, buyer_name, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Listing listing : listings.values()) {
                statement.setString(1, listing.id());
                statement.setString(2, listing.sellerUuid().toString());
                statement.setString(3, listing.sellerName());
                // Items go in as Base64 text from ItemStackSerializer; a serialization IOException
                // aborts the save and triggers the rollback.
                statement.setString(4, ItemStackSerializer.toBase64(listing.rawItem()));
                statement.setDouble(5, listing.price());
                statement.setLong(6, listing.createdAt());
                statement.setLong(7, listing.expiresAt());
                statement.setString(8, listing.status().name());
                // A listing without a buyer stores NULL buyer columns, which loading maps back to
                // null through parseUuid.
                statement.setString(9, listing.buyerUuid() == null ? null : listing.buyerUuid().toString());
                statement.setString(10, listing.buyerName());
                statement.setLong(11, listing.updatedAt());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void saveClaims() throws SQLException, IOException {
        String sql = """
                INSERT INTO claims
                    (id, owner_uuid, owner_name, listing_id, type, reason, item, money_amount, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (ClaimRecord claim : claims.values()) {
                statement.setString(1, claim.id());
                statement.setString(2, claim.ownerUuid().toString());
                statement.setString(3, claim.ownerName());
                statement.setString(4, claim.listingId());
                statement.setString(5, claim.type().name());
                statement.setString(6, claim.reason().name());
                // A claim with no item writes NULL, matching the loader's blank check.
                statement.setString(7, claim.rawItem() == null ? null : ItemStackSerializer.toBase64(claim.rawItem()));
                statement.setDouble(8, claim.moneyAmount());
                statement.setLong(9, claim.createdAt());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Imports data.yml at most once per database, and only into a completely empty store.
     */
    private void importLegacyYamlIfNeeded() throws SQLException {
        // Import is on unless storage.import-legacy-yaml is set to false.
        if (!plugin.getConfig().getBoolean("storage.import-legacy-yaml", true)) {
            return;
        }
        // Any existing listing or claim means the database is already in use, so the YAML is
        // ignored.
        if (!listings.isEmpty() || !claims.isEmpty()) {
            return;
        }
        // An absent key reads back as an empty value, which does not match and lets the import
        // continue.
        if (getMetadata(LEGACY_IMPORT_KEY).equals("true")) {
            return;
        }
        // A missing or zero-length file has nothing to import.
        if (legacyYamlFile == null || !legacyYamlFile.exists() || legacyYamlFile.length() == 0L) {
            return;
        }

        // Bukkit logs parse errors and returns an empty configuration instead of throwing, in
        // which case no sections are found.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(legacyYamlFile);
        int beforeListings = listings.size();
        int beforeClaims = claims.size();
        loadLegacyListings(data.getConfigurationSection("listings"));
        loadLegacyClaims(data.getConfigurationSection("claims"));
        // The flag is written even when nothing was imported, so an unreadable or empty file is
        // not retried on every start; with auto-commit on it commits at once.
        setMetadata(LEGACY_IMPORT_KEY, "true");

        int importedListings = listings.size() - beforeListings;
        int importedClaims = claims.size() - beforeClaims;
        if (importedListings > 0 || importedClaims > 0) {
            plugin.getLogger().info("Imported " + importedListings + " listings and " + importedClaims + " claims from legacy data.yml.");
            // save re-enters this object's monitor from the same thread, which Java allows, and
            // writes the imported rows in one transaction.
            save();
        }
    }

    private void loadLegacyListings(ConfigurationSection root) {
        if (root == null) {
            return;
        }
        // Each top-level key is a listing id; values that are not sections are skipped.
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            try {
                // getItemStack yields null when the value is missing or not an item, and such
                // entries are skipped.
                ItemStack item = section.getItemStack("item");
                if (item == null) {
                    plugin.getLogger().warning("Skipping legacy listing " + id + " because its item is missing.");
                    continue;
                }
                // A missing or malformed seller-uuid makes UUID.fromString throw, which the catch
                // turns into a skipped entry; updated-at defaults to created-at.
                Listing listing = new Listing(
                        id,
                        UUID.fromString(section.getString("seller-uuid", "")),
                        section.getString("seller-name", "Unknown"),
                        item,
                        section.getDouble("price"),
                        section.getLong("created-at"),
                        section.getLong("expires-at"),
                        parseEnum(ListingStatus.class, section.getString("status"), ListingStatus.ACTIVE),
                        parseUuid(section.getString("buyer-uuid")),
                        section.getString("buyer-name", null),
                        section.getLong("updated-at", section.getLong("created-at"))
                );
                listings.put(id, listing);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipping invalid legacy listing " + id + ": " + exception.getMessage());
            }
        }
    }

    private void loadLegacyClaims(ConfigurationSection root) {
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            try {
                // Same rules as for listings: unknown types read as ITEM, and only item claims
                // require an item.
                ClaimType type = parseEnum(ClaimType.class, section.getString("type"), ClaimType.ITEM);
                ItemStack item = section.getItemStack("item");
                if (type == ClaimType.ITEM && item == null) {
                    plugin.getLogger().warning("Skipping legacy item claim " + id + " because its item is missing.");
                    continue;
                }
                ClaimRecord claim = new ClaimRecord(
                        id,
                        UUID.fromString(section.getString("owner-uuid", "")),
                        section.getString("owner-name", "Unknown"),
                        section.getString("listing-id", null),
                        type,
                        parseEnum(ClaimReason.class, section.getString("reason"), ClaimReason.EXPIRED_LISTING),
                        item,
                        section.getDouble("money-amount"),
                        section.getLong("created-at")
                );
                claims.put(id, claim);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipping invalid legacy claim " + id + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Returns the stored value, or an empty string when the key has no row.
     */
    private String getMetadata(String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM metadata WHERE key = ?")) {
            statement.setString(1, key);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    return result.getString("value");
                }
            }
        }
        return "";
    }

    /**
     * Upsert: inserts the key, or overwrites its value if it already exists.
     */
    private void setMetadata(String key, String value) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO metadata(key, value)
                VALUES(?, ?)
                ON CONFLICT(key) DO UPDATE SET value = excluded.value
                """)) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        }
    }

    /**
     * Errors are swallowed so the failure that caused the rollback is the one logged.
     */
    private void rollbackQuietly() {
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Errors are swallowed because this runs in save's finally block, where a throw would replace
     * save's own outcome.
     */
    private void setAutoCommitQuietly(boolean autoCommit) {
        try {
            if (connection != null) {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Null or blank means no UUID; malformed text throws IllegalArgumentException, which the
     * loaders catch to skip the row.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return UUID.fromString(raw);
    }

    /**
     * Matches the exact constant name, case-sensitive: "SOLD" gives SOLD, while "sold", blank or
     * null give the fallback.
     */
    private <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
