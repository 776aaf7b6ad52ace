// Stand-in for the Paper API: a sound, known by its registry key.
package org.bukkit;

public record Sound(NamespacedKey key) {
}
