/*
 * Keeps claims in memory keyed by id and syncs them with StorageManager. loadFromStorage replaces
 * the cache with a storage snapshot, and saveToStorage hands the whole map back for storage to
 * replace its copy. Every method is synchronized on this manager, so lookups and edits from
 * different threads do not interleave, and the queries scan all values linearly.
 */
package com.yourname.premiumah.manager;

import com.yourname.premiumah.model.ClaimRecord;
import com.yourname.premiumah.model.ClaimType;
import com.yourname.premiumah.storage.StorageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * In-memory claim cache backed by StorageManager. Claims represent
 * items/money that still belong to a player but were not delivered
 * immediately.
 */
public final class ClaimManager {

    private final StorageManager storageManager;
    /**
     * LinkedHashMap keeps claims in insertion order; adding an existing id replaces that claim in
     * place.
     */
    private final Map<String, ClaimRecord> claims = new LinkedHashMap<>();

    public ClaimManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public synchronized void loadFromStorage() {
        claims.clear();
        claims.putAll(storageManager.claimsSnapshot());
    }

    public synchronized void saveToStorage() {
        storageManager.replaceClaims(claims);
    }

    public synchronized void clear() {
        claims.clear();
    }

    public synchronized void add(ClaimRecord claim) {
        claims.put(claim.id(), claim);
    }

    /**
     * A null id gives an empty result instead of a lookup.
     */
    public synchronized Optional<ClaimRecord> get(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(claims.get(id));
    }

    public synchronized void remove(String id) {
        claims.remove(id);
    }

    /**
     * Returns a new list, newest claim first by createdAt.
     */
    public synchronized List<ClaimRecord> claimsFor(UUID ownerUuid) {
        return claims.values().stream()
                .filter(claim -> claim.ownerUuid().equals(ownerUuid))
                .sorted(Comparator.comparingLong(ClaimRecord::createdAt).reversed())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public synchronized boolean hasClaims(UUID ownerUuid) {
        return claims.values().stream().anyMatch(claim -> claim.ownerUuid().equals(ownerUuid));
    }

    /**
     * Matches only ITEM claims; money claims and a null listing id never match.
     */
    public synchronized boolean hasItemClaimForListing(String listingId) {
        return claims.values().stream()
                .anyMatch(claim -> claim.type() == ClaimType.ITEM && listingId != null && listingId.equals(claim.listingId()));
    }
}
