// Stand-in for the Paper API: a namespace:key pair.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** Only lower-case letters, digits, '.', '_', '-' and '/' are valid in a key. */
    public static NamespacedKey minecraft(String key) {
        if (!key.matches("[a-z0-9._/-]+")) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
