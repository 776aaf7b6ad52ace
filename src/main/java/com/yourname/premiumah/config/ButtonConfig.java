/*
 * Holds one GUI button's icon material, display name and lore lines.
 */
package com.yourname.premiumah.config;

import java.util.List;

import org.bukkit.Material;

public record ButtonConfig(Material material, String name, List<String> lore) {
}
