/*
 * Holds one listing: its seller, item, price and time window, all fixed at construction, and its
 * status and buyer, which change. The two setters stamp updatedAt with the current time. Only the
 * constructor takes updatedAt as given, so a listing loaded from storage keeps its stored stamp
 * until its status next changes.
 */
package com.yourname.premiumah.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One auction listing. The item is cloned on the way in and out, except through rawItem. Changing
 * the status also stamps updatedAt.
 */
public final class Listing {

    private final String id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final ItemStack item;
    private final double price;
    private final long createdAt;
    private final long expiresAt;
    /**
     * Mutable, unlike the fields above. status(...) and soldTo(...) are the only ways to change
     * it.
     */
    private ListingStatus status;
    private UUID buyerUuid;
    private String buyerName;
    private long updatedAt;

    public Listing(
            String id,
            UUID sellerUuid,
            String sellerName,
            ItemStack item,
            double price,
            long createdAt,
            long expiresAt,
            ListingStatus status,
            UUID buyerUuid,
            String buyerName,
            long updatedAt
    ) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        // Cloned so the caller's stack can change without touching the listing. A null item throws
        // NullPointerException here.
        this.item = item.clone();
        this.price = price;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.status = status;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        this.updatedAt = updatedAt;
    }

    public String id() {
        return id;
    }

    public UUID sellerUuid() {
        return sellerUuid;
    }

    public String sellerName() {
        return sellerName;
    }

    public ItemStack item() {
        // A new copy on every call, so changing what is returned never changes the listing.
        return item.clone();
    }

    /**
     * Returns the stored instance without copying. Storage serializes from this.
     */
    public ItemStack rawItem() {
        return item;
    }

    public double price() {
        return price;
    }

    public long createdAt() {
        return createdAt;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public ListingStatus status() {
        return status;
    }

    public void status(ListingStatus status) {
        this.status = status;
        // Any status change, including one to the same status, moves updatedAt to now.
        this.updatedAt = System.currentTimeMillis();
    }

    public UUID buyerUuid() {
        return buyerUuid;
    }

    public String buyerName() {
        return buyerName;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public void soldTo(UUID buyerUuid, String buyerName) {
        // Buyer fields are set first, then the status change marks the listing SOLD and stamps
        // updatedAt.
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        status(ListingStatus.SOLD);
    }

    /**
     * ACTIVE and not yet expired: a listing whose expiresAt equals now is no longer active.
     */
    public boolean isActive(long now) {
        return status == ListingStatus.ACTIVE && expiresAt > now;
    }
}
