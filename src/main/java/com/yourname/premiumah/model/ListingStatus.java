/*
 * Lifecycle states of a listing; StorageManager persists them by constant name.
 */
package com.yourname.premiumah.model;

public enum ListingStatus {
    ACTIVE,
    SOLD,
    EXPIRED,
    CLAIMED,
    REMOVED,
    CANCELLED
}
