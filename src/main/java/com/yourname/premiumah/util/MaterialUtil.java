package com.yourname.premiumah.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Material;

/**
 * Material names to and from text.
 */
public final class MaterialUtil {

    private MaterialUtil() {
    }

    /**
     * Empty for null, blank or unknown names.
     */
    public static Optional<Material> parse(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(Material.matchMaterial(name));
    }

    /**
     * DIAMOND_SWORD reads "Diamond Sword".
     */
    public static String pretty(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }
}
