// Stand-in for the Paper API: a stack of one material with an optional name and lore.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds a material, an amount and an optional ItemMeta, and builds its serialized map, similarity
 * and deserialization from the same map of type, amount, MiniMessage name and lore. Item flags
 * never enter that map, so isSimilar here ignores them, unlike Paper, whose check compares the
 * whole item meta.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy to change and set back; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material, name and lore; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        Map<String, Object> mine = serialize();
        Map<String, Object> theirs = other.serialize();
        mine.remove("amount");
        theirs.remove("amount");
        return mine.equals(theirs);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Type, amount and, where set, the name and lore as MiniMessage text. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null && meta.hasDisplayName()) {
            map.put("name", MiniMessage.miniMessage().serialize(meta.displayName()));
        }
        if (meta != null && meta.lore() != null) {
            map.put("lore", new ArrayList<>(meta.lore().stream().map(MiniMessage.miniMessage()::serialize).toList()));
        }
        return map;
    }

    /** Rebuilds a stack from serialize's map; an unknown type throws IllegalArgumentException. */
    public static ItemStack deserialize(Map<?, ?> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown material " + map.get("type"));
        }
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number number ? number.intValue() : 1);
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null && map.get("name") != null) {
            itemMeta.displayName(MiniMessage.miniMessage().deserialize(map.get("name").toString()));
        }
        if (itemMeta != null && map.get("lore") instanceof List<?> lore) {
            itemMeta.lore(lore.stream().map(line -> MiniMessage.miniMessage().deserialize(String.valueOf(line))).toList());
        }
        item.setItemMeta(itemMeta);
        return item;
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
