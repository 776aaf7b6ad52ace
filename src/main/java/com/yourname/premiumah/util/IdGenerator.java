package com.yourname.premiumah.util;

import java.util.Locale;
import java.util.UUID;

/**
 * Random ids of eight hex characters, short enough to type in a console. Callers retry on a
 * clash.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * Upper case, because ListingManager upper-cases the ids it looks up.
     */
    public static String listingId() {
        return random().toUpperCase(Locale.ROOT);
    }

    public static String claimId() {
        return random();
    }

    private static String random() {
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
