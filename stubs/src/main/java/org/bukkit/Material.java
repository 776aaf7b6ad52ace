// Stand-in for the Paper API: the materials that config.yml names and a few dozen common items,
// each with its stack size.
package org.bukkit;

import java.util.Locale;

public enum Material {
    /**
     * Default 64 here; Bukkit gives these air materials a maximum stack size of 0.
     */
    AIR, CAVE_AIR, VOID_AIR,
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, GLASS, OAK_LOG, OAK_PLANKS, STICK, TORCH,
    COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, NETHERITE_INGOT, REDSTONE, LAPIS_LAZULI,
    APPLE, BREAD, GOLDEN_APPLE, ARROW, PAPER, BOOK, CHEST, ENDER_CHEST, HOPPER, COMPARATOR, REDSTONE_TORCH,
    COMPASS, CLOCK, OAK_DOOR, LIME_CONCRETE, RED_CONCRETE,
    BARRIER, BEDROCK, COMMAND_BLOCK, SPAWNER, NETHER_STAR, BEACON, EXPERIENCE_BOTTLE,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    ENDER_PEARL(16), SNOWBALL(16), EGG(16), BUCKET(16), OAK_SIGN(16),
    WATER_BUCKET(1), ENCHANTED_BOOK(1), NAME_TAG(64), TOTEM_OF_UNDYING(1), SHULKER_BOX(1), ELYTRA(1),
    WOODEN_SWORD(1), IRON_SWORD(1), IRON_PICKAXE(1), DIAMOND_SWORD(1), DIAMOND_PICKAXE(1), DIAMOND_AXE(1),
    NETHERITE_SWORD(1), BOW(1), SHIELD(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1),
    DIAMOND_BOOTS(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Any case, an optional "minecraft:" and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        // Bukkit drops non-word characters and does not trim, so "stone!" matches there but not
        // here.
        String filtered = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").trim().replaceAll("\\s+", "_");
        for (Material material : values()) {
            if (material.name().equals(filtered)) {
                return material;
            }
        }
        return null;
    }
}
