package com.yourname.premiumah.model;

import java.util.Collections;
import java.util.Map;

/**
 * Outcome of an auction action, with the message to send. Both factories replace a null
 * placeholder map with an empty immutable map.
 */
public record ActionResult(boolean success, String messageKey, Map<String, String> placeholders) {

    public static ActionResult success(String messageKey, Map<String, String> placeholders) {
        return new ActionResult(true, messageKey, placeholders == null ? Collections.emptyMap() : placeholders);
    }

    public static ActionResult fail(String messageKey, Map<String, String> placeholders) {
        return new ActionResult(false, messageKey, placeholders == null ? Collections.emptyMap() : placeholders);
    }
}
