package com.yourname.premiumah.model;

/**
 * Browse order. next() cycles through the constants in declaration order.
 */
public enum SortMode {
    NEWEST("Newest"),
    OLDEST("Oldest"),
    LOWEST_PRICE("Lowest Price"),
    HIGHEST_PRICE("Highest Price");

    private final String displayName;

    SortMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public SortMode next() {
        SortMode[] modes = values();
        return modes[(ordinal() + 1) % modes.length];
    }

    /**
     * Matches the constant name in any case. Null or unknown text gives the fallback.
     */
    public static SortMode fromString(String text, SortMode fallback) {
        for (SortMode mode : values()) {
            if (mode.name().equalsIgnoreCase(text)) {
                return mode;
            }
        }
        return fallback;
    }
}
