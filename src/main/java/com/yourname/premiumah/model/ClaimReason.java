/*
 * Reasons a claim can exist, each carrying a display label returned by displayName.
 */
package com.yourname.premiumah.model;

public enum ClaimReason {
    EXPIRED_LISTING("Expired Listing"),
    ADMIN_REMOVED("Admin Removed"),
    CANCELLED_LISTING("Cancelled Listing"),
    PURCHASE_DELIVERY("Purchased Item"),
    SALE_PAYMENT("Sale Payment");

    private final String displayName;

    ClaimReason(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
