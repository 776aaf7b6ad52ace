/*
 * Keeps the plugin's listings in an insertion-ordered map keyed by listing id and answers queries
 * over it: single lookups, active listings filtered by item type or seller, per-seller counts and
 * listings whose time has run out. loadFromStorage and saveToStorage move the contents to and from
 * StorageManager's in-memory map, but neither touches the database; StorageManager.save writes it.
 * Every public method is synchronized on this manager, and the query methods return new lists
 * rather than views of the map.
 */
package com.yourname.premiumah.manager;

import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.model.ListingStatus;
import com.yourname.premiumah.model.SortMode;
import com.yourname.premiumah.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;

public final class ListingManager {

    private final StorageManager storageManager;
    /**
     * Insertion order is kept, so right after loadFromStorage it follows StorageManager's
     * newest-first row order.
     */
    private final Map<String, Listing> listings = new LinkedHashMap<>();

    public ListingManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public synchronized void loadFromStorage() {
        listings.clear();
        listings.putAll(storageManager.listingsSnapshot());
    }

    public synchronized void saveToStorage() {
        // Hands the live map to replaceListings, which copies its entries into the storage map;
        // SQLite changes only on a later StorageManager.save.
        storageManager.replaceListings(listings);
    }

    public synchronized void clear() {
        listings.clear();
    }

    public synchronized Optional<Listing> get(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // The id is upper-cased before lookup, so only entries whose listing.id() key is upper
        // case can be found here.
        return Optional.ofNullable(listings.get(id.toUpperCase()));
    }

    public synchronized boolean contains(String id) {
        // Unlike get, a null id throws NullPointerException here.
        return listings.containsKey(id.toUpperCase());
    }

    public synchronized void add(Listing listing) {
        listings.put(listing.id(), listing);
    }

    public synchronized Collection<Listing> all() {
        return new ArrayList<>(listings.values());
    }

    public synchronized List<Listing> activeListings(SortMode sortMode, Material filter) {
        // One timestamp is taken so every listing is judged against the same moment; a null filter
        // keeps every item type.
        long now = System.currentTimeMillis();
        return listings.values().stream()
                .filter(listing -> listing.isActive(now))
                .filter(listing -> filter == null || listing.rawItem().getType() == filter)
                .sorted(comparator(sortMode))
                .collect(Collectors.toList());
    }

    public synchronized List<Listing> activeListingsBySeller(UUID sellerUuid, SortMode sortMode) {
        long now = System.currentTimeMillis();
        return listings.values().stream()
                .filter(listing -> listing.sellerUuid().equals(sellerUuid))
                .filter(listing -> listing.isActive(now))
                .sorted(comparator(sortMode))
                .collect(Collectors.toList());
    }

    public synchronized List<Listing> activeListingsBySellerName(String sellerName, SortMode sortMode) {
        long now = System.currentTimeMillis();
        // Both sides are lower-cased, so names match regardless of case; a null name becomes an
        // empty string.
        String normalized = sellerName == null ? "" : sellerName.toLowerCase();
        return listings.values().stream()
                .filter(listing -> listing.sellerName().toLowerCase().equals(normalized))
                .filter(listing -> listing.isActive(now))
                .sorted(comparator(sortMode))
                .collect(Collectors.toList());
    }

    public synchronized int activeCount(UUID sellerUuid) {
        long now = System.currentTimeMillis();
        return (int) listings.values().stream()
                .filter(listing -> listing.sellerUuid().equals(sellerUuid))
                .filter(listing -> listing.isActive(now))
                .count();
    }

    /**
     * Checks status and expiresAt directly against the caller's time, so a listing expiring
     * exactly at now is included; results keep map order and are not sorted.
     */
    public synchronized List<Listing> expiredActiveListings(long now) {
        return listings.values().stream()
                .filter(listing -> listing.status() == ListingStatus.ACTIVE)
                .filter(listing -> listing.expiresAt() <= now)
                .collect(Collectors.toList());
    }

    private Comparator<Listing> comparator(SortMode sortMode) {
        // A null mode falls back to NEWEST. Price ties go newest first: prices 5, 5, 3 created at
        // 100, 200, 50 sort under LOWEST_PRICE as 3@50, 5@200, 5@100.
        return switch (sortMode == null ? SortMode.NEWEST : sortMode) {
            case OLDEST -> Comparator.comparingLong(Listing::createdAt);
            case LOWEST_PRICE -> Comparator.comparingDouble(Listing::price)
                    .thenComparing(Comparator.comparingLong(Listing::createdAt).reversed());
            case HIGHEST_PRICE -> Comparator.comparingDouble(Listing::price)
                    .reversed()
                    .thenComparing(Comparator.comparingLong(Listing::createdAt).reversed());
            case NEWEST -> Comparator.comparingLong(Listing::createdAt).reversed();
        };
    }
}
